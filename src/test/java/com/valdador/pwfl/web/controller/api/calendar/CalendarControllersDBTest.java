/*
 * Tests the calendar, calendar resource and process reservation controllers over a database schema
 * of their own. Once per class, setUp creates the schema from the shark and rights scripts, maps
 * the calendar entities, and wires the services by reflection into three standalone MockMvc
 * instances that share one UserService proxy reading users from the same database. Each test runs
 * inside a transaction on HibernateUtil's session that begin opens and rollback rolls back. The
 * rows a test saves are visible to the controllers during that test and are gone before the next
 * one. Helpers save users, resources and events directly in that session, and refusal returns the
 * exception a refused request throws.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.internal.CalendarFacadeImpl;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.processReservation.ProcessReservation;
import com.valdador.pwfl.calendar.processReservation.ProcessReservationService;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceAvailabilityService;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.calendar.support.HolidaysCache;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * 001's calendar REST controllers (calendars, resource events and occupation, holidays, process reservations)
 * through MockMvc over the program's PostgreSQL, in a schema of their own.
 */
public class CalendarControllersDBTest {

    private static final String SCHEMA = "test_calendar";
    private static SessionFactory sessionFactory;
    private static Object[] previous;
    /**
     * Built once per class and shared by the tests; requests default to the admin session user.
     */
    private static MockMvc calendarMvc;
    private static MockMvc resourceMvc;
    private static MockMvc reservationMvc;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
        TestSchema.bindDataSource(SCHEMA);
        // Gives the mapped entities their generated ids; save returns them as Long below.
        TestSchema.createHibernateSequence(SCHEMA);
        // With "update", Hibernate adds the calendar tables beside the tables the scripts made.
        Configuration cfg = TestSchema.configuration(SCHEMA, "update", User.class, UserGroup.class, Domain.class, Position.class,
                OrganizationalUnit.class, Role.class, UserCalendar.class, UserCalendarShare.class, ProcessCalendar.class,
                ProcessCalendarShare.class, CalendarResource.class, CalendarResourceGroup.class, CalendarResourceShare.class, Event.class,
                ProcessReservation.class, ViewCalendar.class, ExternalCalendar.class);
        previous = TestSchema.hibernateUtilState();
        sessionFactory = TestSchema.sessionFactory(cfg);

        // One share service serves both the group and resource services, and one availability
        // service serves both the facade and the reservation service.
        CalendarResourceShareService shares = new CalendarResourceShareService();
        CalendarResourceGroupService groups = new CalendarResourceGroupService();
        ReflectionTestUtils.setField(groups, "shareService", shares);
        CalendarResourceService resources = new CalendarResourceService();
        ReflectionTestUtils.setField(resources, "shareService", shares);
        ReflectionTestUtils.setField(resources, "groupService", groups);
        CalendarResourceAvailabilityService availability = new CalendarResourceAvailabilityService();
        CalendarFacadeImpl facade = new CalendarFacadeImpl();
        ReflectionTestUtils.setField(facade, "calendarResourceService", resources);
        ReflectionTestUtils.setField(facade, "availabilityService", availability);
        ProcessReservationService reservations = new ProcessReservationService();
        ReflectionTestUtils.setField(reservations, "calendarResourceService", resources);
        ReflectionTestUtils.setField(reservations, "availabilityService", availability);
        // Only getUser with a String argument is answered, with the matching database user or
        // null; any other method throws UnsupportedOperationException naming it, so a controller
        // reaching it fails the test.
        UserService users = (UserService) Proxy.newProxyInstance(UserService.class.getClassLoader(), new Class<?>[] { UserService.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getUser") && args[0] instanceof String) {
                        return user((String) args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        calendarMvc = mvc(new CalendarController(facade, users, new CalendarMapper(), new HolidaysCache()));
        resourceMvc = mvc(new CalendarResourceController(resources, availability, new AuthorizationHelper(), new CalendarMapper(), users));
        reservationMvc = mvc(new ProcessReservationController(reservations, new CalendarDateConverter()));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // previous is null when setUp failed before capturing it.
        if (previous != null) {
            TestSchema.restoreHibernateUtil(previous);
        }
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Before
    public void begin() {
        // Every test runs inside this transaction on the thread's session.
        HibernateUtil.getSession().beginTransaction();
    }

    @After
    public void rollback() {
        // Clears the acting user before the rollback, so the next test does not start as the user
        // set by actAs.
        UserContext.deactivate();
        HibernateUtil.getSession().getTransaction().rollback();
    }

    private static MockMvc mvc(Object controller) {
        // Every request accepts JSON and carries admin as the session username unless a test sets
        // sessionAttr to another user.
        return MockMvcBuilders.standaloneSetup(controller)
                .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON).sessionAttr("username", "admin")).build();
    }

    private static JsonNode json(ResultActions result) throws Exception {
        return new ObjectMapper().readTree(result.andReturn().getResponse().getContentAsString());
    }

    private static User user(String userName) {
        // Returns null when no user has that name.
        return (User) HibernateUtil.getSession().createQuery("from User where userName = :n").setParameter("n", userName).uniqueResult();
    }

    /** A user of the given groups (made when missing), active in the user context. */
    private static User actAs(String userName, String... groupNames) {
        // An existing user is used as it is; the group names are applied only when the user is
        // created.
        User user = user(userName);
        if (user == null) {
            user = new User(userName, "x");
            for (String groupName : groupNames) {
                UserGroup group = new UserGroup(groupName);
                HibernateUtil.getSession().save(group);
                user.addGroup(group);
            }
            HibernateUtil.getSession().save(user);
            // Flushed so the user and its groups are in the database before the controllers query
            // it.
            HibernateUtil.getSession().flush();
        }
        UserContext.activate(new UserInfo(user));
        return user;
    }

    /**
     * Saves a resource with only a name and returns the id it was given.
     */
    private static long resource(String name) {
        CalendarResource resource = new CalendarResource();
        resource.setName(name);
        return (Long) HibernateUtil.getSession().save(resource);
    }

    /**
     * Saves an event owned by ewa and booked on the resource; a non-null rule makes it recurrent,
     * with minutes as the length of each occurrence and end left null.
     */
    private static Event event(long resourceId, String start, String end, String rule, Long minutes) {
        Event event = new Event();
        event.setOwner("ewa");
        event.setTitle("Meeting");
        event.setStartDateTimeUTC(LocalDateTime.parse(start));
        event.setEndDateTimeUTC(end != null ? LocalDateTime.parse(end) : null);
        event.setRecurrent(rule != null);
        event.setRecurrencePattern(rule);
        event.setDurationMinutes(minutes);
        event.getResources().add(resourceId);
        HibernateUtil.getSession().save(event);
        return event;
    }

    /**
     * MockMvc wraps the controller's exception, so its cause is returned, or the exception itself
     * when it has no cause; the test fails when the call throws nothing.
     */
    private static Throwable refusal(Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            return e.getCause() != null ? e.getCause() : e;
        }
        fail("the request was not refused");
        return null;
    }

    @Test
    public void aUserSeesHisOwnCalendarsThoseSharedWithHisGroupsAndSharedProcessCalendars() throws Exception {
        // jan, in the group office, is the acting user.
        actAs("jan", "office");
        HibernateUtil.getSession().save(new UserCalendar("Mine", "#f00", "jan"));
        ExternalCalendar feed = new ExternalCalendar();
        feed.setName("Feeds");
        feed.setOwner("jan");
        feed.setUrl("https://calendar.example.com/feed.ics");
        HibernateUtil.getSession().save(feed);
        // Team and Private belong to ewa, but only Team is shared with office; only Orders is
        // shared with jan, not Invoices.
        long team = (Long) HibernateUtil.getSession().save(new UserCalendar("Team", "#0f0", "ewa"));
        HibernateUtil.getSession().save(new UserCalendar("Private", "#00f", "ewa"));
        long orders = (Long) HibernateUtil.getSession().save(new ProcessCalendar("Orders", "#000", "orders"));
        HibernateUtil.getSession().save(new ProcessCalendar("Invoices", "#000", "invoices"));
        UserCalendarShare teamShare = new UserCalendarShare();
        teamShare.setCalendarId(team);
        teamShare.setGroupName("office");
        HibernateUtil.getSession().save(teamShare);
        ProcessCalendarShare ordersShare = new ProcessCalendarShare();
        ordersShare.setCalendarId(orders);
        ordersShare.setUserName("jan");
        HibernateUtil.getSession().save(ordersShare);

        JsonNode calendars = json(calendarMvc.perform(get("/calendar")));
        List<String> names = new ArrayList<>();
        calendars.forEach(calendar -> names.add(calendar.get("name").asText() + ":" + calendar.get("calendarType").asText()));
        // Own user calendars come first, then external ones, then user calendars shared through a
        // group, then shared process calendars; Private and Invoices are absent.
        assertEquals(List.of("Mine:USER", "Feeds:EXTERNAL", "Team:USER", "Orders:PROCESS"), names);
    }

    @Test
    public void theEventsOfAResourceAreTheOccurrencesInThePeriodAndItsReservations() throws Exception {
        actAs("admin");
        long room = resource("Room 1");
        // The weekly rule gives 09:00 to 10:00 UTC on May 4, 11 and 18; the single event on June 1
        // and the all-day reservation on May 20 complete the resource's bookings.
        event(room, "2026-05-04T09:00", null, "FREQ=WEEKLY;COUNT=3", 60L);
        event(room, "2026-06-01T09:00", "2026-06-01T10:00", null, null);
        ProcessReservation reservation = new ProcessReservation();
        reservation.setProcessId("proc_1");
        reservation.setCalendarResourceId(room);
        reservation.setAllDay(true);
        reservation.setStartDateTimeUtc(LocalDateTime.parse("2026-05-20T00:00"));
        reservation.setEndDateTimeUtc(LocalDateTime.parse("2026-05-20T00:00"));
        reservation.setNameTemplate("Delivery");
        HibernateUtil.getSession().save(reservation);

        // The period runs from 2026-05-09T22:00Z to 2026-05-31T00:00Z, so May 4 and June 1 fall
        // outside it and the result is 2 occurrences plus 1 reservation, 3 entries.
        JsonNode events = json(calendarMvc.perform(get("/calendar/resource/" + room + "/events")
                .param("fromDateTime", "2026-05-10T00:00:00+02:00").param("toDateTime", "2026-05-31T00:00:00Z")));
        assertEquals(3, events.size());
        assertEquals("2026-05-11T09:00Z", events.get(0).get("startDateTimeUTC").asText());
        // The end of an occurrence is its start plus the 60 minutes.
        assertEquals("2026-05-11T10:00Z", events.get(0).get("endDateTimeUTC").asText());
        assertEquals("2026-05-18T09:00Z", events.get(1).get("startDateTimeUTC").asText());
        assertFalse(events.get(0).get("editable").asBoolean());
        assertEquals("Delivery", events.get(2).get("title").asText());
    }

    @Test
    public void aUserWithoutAccessToTheResourceGetsNoEvents() {
        // The resource is saved while no user is active, and ola belongs to no group that could
        // have access to it.
        long room = resource("Room 2");
        actAs("ola");
        Throwable refused = refusal(() -> calendarMvc.perform(get("/calendar/resource/" + room + "/events").sessionAttr("username", "ola")
                .param("fromDateTime", "2026-05-10T00:00:00Z").param("toDateTime", "2026-05-31T00:00:00Z")));
        assertTrue(String.valueOf(refused), refused instanceof CalendarResourcePermissionException);
    }

    @Test
    public void theHolidaysOfAYearAreItsPublicHolidays() throws Exception {
        JsonNode holidays = json(calendarMvc.perform(get("/calendar/holidays").param("year", "2026")));
        List<String> days = new ArrayList<>();
        holidays.forEach(day -> days.add(day.asText()));
        // Fourteen dates for 2026, among them 2026-04-06 and 2026-06-04, and 2026-05-02 is not one
        // of them.
        assertEquals(14, days.size());
        assertTrue(days.contains("2026-04-06"));
        assertTrue(days.contains("2026-06-04"));
        assertFalse(days.contains("2026-05-02"));
    }

    @Test
    public void aResourceIsOccupiedByAnOverlappingEventUnlessThatEventIsTheOneBeingEdited() throws Exception {
        long room = resource("Room 3");
        long car = resource("Car");
        // The meeting books the room from 10:00 to 11:00 UTC, and the car has no events.
        Event meeting = event(room, "2026-05-04T10:00", "2026-05-04T11:00", null, null);

        // 12:30 to 13:30 at +02:00 is 10:30 to 11:30 UTC, which overlaps the meeting for the room
        // but not for the car.
        JsonNode status = json(resourceMvc.perform(post("/calendar/resource/occupied").param("resourcesIds", room + "," + car)
                .param("fromDateTime", "2026-05-04T12:30:00+02:00").param("toDateTime", "2026-05-04T13:30:00+02:00").param("allDay", "false")));
        assertTrue(status.get(0).get("occupied").asBoolean());
        assertFalse(status.get(1).get("occupied").asBoolean());

        // Naming the meeting as the event being edited leaves it out of the check, so the room is
        // free.
        JsonNode edited = json(resourceMvc.perform(post("/calendar/resource/occupied").param("resourcesIds", String.valueOf(room))
                .param("fromDateTime", "2026-05-04T12:30:00+02:00").param("toDateTime", "2026-05-04T13:30:00+02:00").param("allDay", "false")
                .contentType(MediaType.APPLICATION_JSON).content("{\"eventDto\":{\"id\":" + meeting.getId() + "}}")));
        assertFalse(edited.get(0).get("occupied").asBoolean());
        // Adding the start of the edited occurrence, 12:00+02:00, which is the meeting's 10:00
        // UTC, still leaves the room free.
        JsonNode thisOccurrence = json(resourceMvc.perform(post("/calendar/resource/occupied").param("resourcesIds", String.valueOf(room))
                .param("fromDateTime", "2026-05-04T12:30:00+02:00").param("toDateTime", "2026-05-04T13:30:00+02:00").param("allDay", "false")
                .contentType(MediaType.APPLICATION_JSON).content("{\"eventDto\":{\"id\":" + meeting.getId() + "},\"startDateTimeUTC\":\"2026-05-04T12:00:00+02:00\"}")));
        assertFalse(thisOccurrence.get(0).get("occupied").asBoolean());

        // 11:00 to 12:00 UTC begins exactly when the meeting ends, and that touching end does not
        // count as an overlap.
        JsonNode laterThatDay = json(resourceMvc.perform(post("/calendar/resource/occupied").param("resourcesIds", String.valueOf(room))
                .param("fromDateTime", "2026-05-04T11:00:00Z").param("toDateTime", "2026-05-04T12:00:00Z").param("allDay", "false")));
        assertFalse(laterThatDay.get(0).get("occupied").asBoolean());
    }

    @Test
    public void anAdministratorCreatesAResourceWhichAnotherUserMayNotOpen() throws Exception {
        actAs("admin");
        MvcResult created = resourceMvc.perform(post("/calendar/resource").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Projector\",\"allowOverlappingEvents\":\"WARNING\"}")).andExpect(status().isCreated()).andReturn();
        assertNotNull(created.getRequest().getAttribute("audit"));
        long id = new ObjectMapper().readTree(created.getResponse().getContentAsString()).get("id").asLong();
        assertEquals("Projector", json(resourceMvc.perform(get("/calendar/resource/" + id))).get("name").asText());
        // The tree lists the new resource as its first node.
        assertEquals("Projector", json(resourceMvc.perform(get("/calendar/resource/tree"))).get(0).get("name").asText());

        actAs("ola");
        // ola has no share of the resource, so opening it throws
        // CalendarResourcePermissionException.
        Throwable refused = refusal(() -> resourceMvc.perform(get("/calendar/resource/" + id).sessionAttr("username", "ola")));
        assertTrue(String.valueOf(refused), refused instanceof CalendarResourcePermissionException);
    }

    @Test
    public void aProcessReservesAFreeResourceIsCountedInItsPeriodAndIsDeleted() throws Exception {
        long room = resource("Room 4");
        // 10:00 to 12:00 at +02:00 is stored as 08:00 to 10:00 UTC.
        String body = "{\"processId\":\"proc_7\",\"calendarResourceId\":" + room + ",\"allDay\":false,"
                + "\"startDateTimeUtc\":\"2026-05-04T10:00:00+02:00\",\"endDateTimeUtc\":\"2026-05-04T12:00:00+02:00\",\"nameTemplate\":\"Audit\"}";
        long id = Long.parseLong(reservationMvc.perform(post("/calendar/processReservation").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
        ProcessReservation stored = (ProcessReservation) HibernateUtil.getSession().get(ProcessReservation.class, id);
        assertEquals(LocalDateTime.parse("2026-05-04T08:00"), stored.getStartDateTimeUtc());

        // The same period on the same resource for another process is refused with
        // IllegalStateException.
        Throwable refused = refusal(() -> reservationMvc.perform(post("/calendar/processReservation").contentType(MediaType.APPLICATION_JSON)
                .content(body.replace("proc_7", "proc_8"))));
        assertTrue(String.valueOf(refused), refused instanceof IllegalStateException);

        // From 11:30+02:00, which is 09:30 UTC, the stored reservation still runs, so the count is
        // 1; from 12:00+02:00, its 10:00 UTC end, the count is 0.
        assertEquals("1", reservationMvc.perform(get("/calendar/processReservation/count").param("resourceId", String.valueOf(room))
                .param("fromDateTime", "2026-05-04T11:30:00+02:00")).andReturn().getResponse().getContentAsString());
        assertEquals("0", reservationMvc.perform(get("/calendar/processReservation/count").param("resourceId", String.valueOf(room))
                .param("fromDateTime", "2026-05-04T12:00:00+02:00")).andReturn().getResponse().getContentAsString());

        reservationMvc.perform(delete("/calendar/processReservation/" + id)).andExpect(status().isOk());
        // With no fromDateTime, the count covers the resource's reservations, and after the delete
        // it is 0.
        assertEquals("0", reservationMvc.perform(get("/calendar/processReservation/count").param("resourceId", String.valueOf(room)))
                .andReturn().getResponse().getContentAsString());
    }

    @Test
    public void anAdministratorRenamesAResourceThenDeletesIt() throws Exception {
        long room = resource("Room 5");
        // Flushed so the resource row exists before the PATCH reads it.
        HibernateUtil.getSession().flush();
        JsonNode renamed = json(resourceMvc.perform(patch("/calendar/resource/" + room)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Room 5A\",\"active\":false}")));
        assertEquals("Room 5A", renamed.get("name").asText());
        // Flush and clear make the next get load the row from the database instead of the session
        // cache.
        HibernateUtil.getSession().flush();
        HibernateUtil.getSession().clear();
        assertFalse(((CalendarResource) HibernateUtil.getSession().get(CalendarResource.class, room)).isActive());

        assertTrue(json(resourceMvc.perform(delete("/calendar/resource/" + room))).get("success").asBoolean());
        assertEquals(null, HibernateUtil.getSession().get(CalendarResource.class, room));
        // The list is empty because the other tests' resources were rolled back and this one was
        // deleted.
        assertEquals(0, json(resourceMvc.perform(get("/calendar/resource"))).size());
    }
}
