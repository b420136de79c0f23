/*
 * Runs the incoming and outgoing correspondence jobs against a real PostgreSQL schema and a local
 * SMTP listener, with the remaining services replaced by proxies answering from static maps. start
 * builds the schema, points the engine's mail handler at the listener, starts a Spring context for
 * the sequence service and stores the mail template row. Each test fills the shared context map,
 * calls a job's static execute and reads what the job handed back to processService from saved;
 * clear empties both before each test and stop undoes the setup.
 */
package com.talrarex.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.util.extension.procesKorespondencjiPrzychodzacej.CommentValidator;
import com.talrarex.util.extension.procesKorespondencjiPrzychodzacej.Nadanie_identyfikatora_pkp;
import com.talrarex.util.extension.procesKorespondencjiPrzychodzacej.Przekazanie_do_wlasciciela_pkp;
import com.talrarex.util.extension.procesKorespondencjiWychodzacej.Nadanie_identyfikatora_pkw;
import com.talrarex.util.extension.procesKorespondencjiWychodzacej.Wyslanie_wiadomosci_email_pkw;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.database.internal.SequenceServiceImpl;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.util.QueryExecutorImpl;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.util.TestSmtp;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * The incoming and outgoing correspondence processes' jobs as the engine's tool agent and the task form
 * call them: document numbers from the program's sequences (SequenceServiceImpl on PostgreSQL), the owner
 * loop, the comment validator, and the outgoing letter mailed from the template of pm_documenttemplates to
 * a local SMTP listener.
 */
public class ProcesyKorespondencjiDBTest {

    /**
     * Name of the PostgreSQL schema created in start and dropped in stop.
     */
    private static final String SCHEMA = "test_korespondencja";

    /**
     * Holds the mail template and the attached letter; JUnit deletes it after the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** Given to the context directly, not a @Configuration, so the program's component scan leaves it out. */
    @EnableTransactionManagement
    static class Database {
        @Bean
        public SessionFactory sessionFactory() {
            // Maps DocumentTemplateTable only, the table holding the outgoing mail's template.
            org.hibernate.cfg.Configuration cfg = TestSchema.configuration(SCHEMA, "create", DocumentTemplateTable.class)
                    .setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
            return TestSchema.sessionFactory(cfg);
        }

        @Bean
        public HibernateTransactionManager transactionManager(SessionFactory sf) {
            return TestSchema.transactionManager(sf);
        }

        @Bean
        public QueryExecutorImpl queryExecutor() {
            return new QueryExecutorImpl();
        }

        /**
         * The real sequence implementation, so document numbers come from database sequences
         * rather than from a proxy.
         */
        @Bean
        public SequenceServiceImpl sequenceService() {
            return new SequenceServiceImpl();
        }
    }

    private static AnnotationConfigApplicationContext spring;
    private static TestBeans beans;
    private static TestSmtp smtp;
    /**
     * Users by login, answered both by the userFinder and the userService proxies from their first
     * argument.
     */
    private static final Map<String, User> users = new HashMap<String, User>();
    /**
     * Process variables the processService proxy hands out as a fresh copy on each call.
     */
    private static final Map<String, Object> context = new HashMap<String, Object>();
    /**
     * Variable map most recently passed back to processService; null until a job saves.
     */
    private static Map<String, Object> saved;
    /**
     * The file the documentFinder proxy points at, expected as the outgoing mail's attachment.
     */
    private static File letter;

    @BeforeClass
    public static void start() throws Exception {
        TestSchema.create(SCHEMA);
        TestSchema.bindDataSource(SCHEMA);
        // Started before Shark.configure because the engine's mail properties need its port.
        smtp = new TestSmtp();
        Properties engine = new Properties();
        engine.setProperty("DefaultMailMessageHandler.SMTPMailServer", "127.0.0.1");
        engine.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getPort()));
        engine.setProperty("DefaultMailMessageHandler.SMTPAuth", "false");
        engine.setProperty("DefaultMailMessageHandler.Email", "workflow@example.com");
        // Global engine configuration; stop resets it to empty properties so later classes do not
        // inherit this mail server.
        Shark.configure(engine);
        spring = new AnnotationConfigApplicationContext(Database.class);

        File template = folder.newFile("kw.html");
        // The @name@ markers are filled from the process: with the name "Korespondencja
        // process_name_mask" and the getters answering KW-7, @processname@ becomes "Korespondencja
        // KW-7", as the mail test expects.
        Files.write(template.toPath(), "<p>@processname@: @identyfikator_dokumentu@ od @nadawca@ do @nazwa_firmy_odbiorcy@ (@przedmiot_korespondencj@)</p>"
                .getBytes(StandardCharsets.UTF_8));
        letter = folder.newFile("pismo.txt");
        Files.write(letter.toPath(), "Szanowni Panstwo".getBytes(StandardCharsets.UTF_8));
        Session s = spring.getBean(SessionFactory.class).openSession();
        s.beginTransaction();
        // The mail test depends on this row, stored under the name the outgoing mail job's
        // template lookup uses.
        s.save(new DocumentTemplateTable("Powiadomienie - proces korespondencji wychodzącej", template.getPath(), null));
        s.getTransaction().commit();
        s.close();

        User anna = new User("anowak", "Anna", "Nowak", "anna@example.com");
        // Number 15 becomes the segment after KP/ and KW/ in the identifiers the numbering tests
        // expect for this initiator.
        anna.setNumber("15");
        for (User user : Arrays.asList(anna, new User("jkowalski", "Jan", "Kowalski", "jan@example.com"),
                new User("ewis", "Ewa", "Wisniewska", ""))) {
            users.put(user.getUserName(), user);
        }
        WfFile file = new WfFile();
        // The archive record points at the letter written above, which every sent mail must carry.
        file.setPath(letter.getParent() + File.separator);
        file.setSystemFileName(letter.getName());
        // Registers the beans the jobs look up by name: the transaction manager and sequence
        // service are real, everything else answers through a proxy.
        beans = TestBeans.install(
                "transactionManager", spring.getBean(HibernateTransactionManager.class),
                "sequenceService", spring.getBean(SequenceService.class),
                "userFinder", proxy(UserFinder.class, (name, args) -> users.get(args[0])),
                "userService", proxy(UserService.class, (name, args) -> users.get(args[0])),
                "commentService", proxy(CommentService.class, (name, args) -> "2_pkp_potw".equals(args[0])
                        ? Collections.singletonList(new Comment()) : Collections.emptyList()),
                "documentFinder", proxy(DocumentFinder.class, (name, args) -> Collections.singletonList(new WfDocument(1L, 1L, file))),
                "processService", proxy(ProcessService.class, (name, args) -> {
                    if (name.equals("getProcessContext")) {
                        // A copy, so a job changing the returned map cannot alter context between
                        // calls.
                        return new HashMap<String, Object>(context);
                    }
                    if (name.equals("getProcess")) {
                        // getName gives the process name with its mask marker; every other getter
                        // returns KW-7, which replaces that marker in the mail text.
                        return proxy(com.valdador.pwfl.workflow.process.Process.class, (n, a) -> n.equals("getName")
                                ? "Korespondencja process_name_mask" : "KW-7");
                    }
                    // Any other call is taken as a save of the variables, with the map as second
                    // argument.
                    saved = (Map<String, Object>) args[1];
                    return null;
                }));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only beans is checked, the last thing start sets, before closing the other resources.
        if (beans != null) {
            beans.close();
            spring.close();
            smtp.close();
        }
        // Runs whether or not start got as far as the beans, so the engine configuration and
        // schema are reset.
        Shark.configure(new Properties());
        TestSchema.drop(SCHEMA);
    }

    @Before
    public void clear() {
        // Tests share the static maps, so each starts with no variables and no saved result.
        context.clear();
        saved = null;
    }

    /**
     * Lambda form for proxies: gets the called method's name and its arguments.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Builds a JDK dynamic proxy that passes every call to the answer, including Object methods
     * such as toString.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answer.answer(method.getName(), args)));
    }

    private static AppParameter value(Object value) {
        // The value's runtime class becomes the parameter type, so value(0L) gives a Long
        // parameter; value must not be null.
        return new AppParameter(null, null, null, value, value.getClass());
    }

    private static String yearAndMonth() {
        Calendar now = Calendar.getInstance();
        // Two-digit year and unpadded month: a year ending in 07 and the fifth month give 07/5,
        // the middle part of the expected document numbers.
        return String.format("%02d/%d", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1);
    }

    @Test
    public void incomingLettersAreNumberedFromTheYearsSequence() {
        context.put("Initiator", "anowak");
        context.put("identyfikator_dokumentu", "");
        // With an empty identifier the job takes the next value of the incoming sequence, padded
        // to four digits after KP/, the initiator's number and the year and month.
        Nadanie_identyfikatora_pkp.execute(value("1_pkp"));
        assertEquals("KP/15/" + yearAndMonth() + "/0001", saved.get("identyfikator_dokumentu"));
        Nadanie_identyfikatora_pkp.execute(value("2_pkp"));
        assertEquals("KP/15/" + yearAndMonth() + "/0002", saved.get("identyfikator_dokumentu"));
        // An identifier already set is kept as it is.
        context.put("identyfikator_dokumentu", "KP/1");
        Nadanie_identyfikatora_pkp.execute(value("1_pkp"));
        assertEquals("KP/1", saved.get("identyfikator_dokumentu"));
    }

    @Test
    public void outgoingLettersHaveASequenceOfTheirOwn() {
        context.put("Initiator", "anowak");
        context.put("identyfikator_dokumentu", "");
        // Starts at 0001 whichever test runs first, so outgoing letters draw from a sequence
        // separate from the incoming one.
        Nadanie_identyfikatora_pkw.execute(value("3_pkw"));
        assertEquals("KW/15/" + yearAndMonth() + "/0001", saved.get("identyfikator_dokumentu"));
    }

    @Test
    public void theLetterGoesToEachOwnerInTurnThenToAnAddedOne() {
        context.put("wlasciciel_login", "anowak;jkowalski");
        context.put("Action", "");
        // Both are in-out parameters whose the_value the job replaces; reusing them carries state
        // from call to call as engine variables would.
        AppParameter counter = value(0L);
        AppParameter again = value(0L);
        Przekazanie_do_wlasciciela_pkp.execute(value("1_pkp"), counter, again);
        assertEquals("anowak", saved.get("wlasciciel_potwierdzeni"));
        assertEquals("Anna Nowak;Jan Kowalski", saved.get("wszyscy_wlasciciele"));
        assertEquals(Arrays.asList(1L, 1L), Arrays.asList(counter.the_value, again.the_value));
        // The second call moves to the next owner; the first counter reaches 2 and the second
        // drops back to 0 at the last owner.
        Przekazanie_do_wlasciciela_pkp.execute(value("1_pkp"), counter, again);
        assertEquals("jkowalski", saved.get("wlasciciel_potwierdzeni"));
        assertEquals(Arrays.asList(2L, 0L), Arrays.asList(counter.the_value, again.the_value));

        // The saved variables become the process state, as the engine would keep them between
        // activities.
        context.putAll(saved);
        context.put("Action", "przekaz_do_wlasciciela");
        // The table now holds a login not yet among the owners; the job picks it, sets the Action
        // shown below and appends it to the owners' log.
        context.put("wlasciciel_login", "anowak;ewis");
        Przekazanie_do_wlasciciela_pkp.execute(value("1_pkp"), counter, again);
        assertEquals("ewis", saved.get("wlasciciel_potwierdzeni"));
        assertEquals("potwierdzenie_dodatkowy_wlasciciel", saved.get("Action"));
        assertEquals("anowak;jkowalski;ewis", saved.get("wszyscy_wlasciciele_log"));
        // The first counter keeps counting across the added owner.
        assertEquals(Arrays.asList(3L, 0L), Arrays.asList(counter.the_value, again.the_value));
    }

    @Test
    public void theActionNeedsACommentOnTheTask() {
        CustomActivityForm form = new CustomActivityForm();
        form.setActivityId("2_pkp_potw");
        ValidationErrors errors = new ValidationErrors();
        // The validator finds the activity's comments through commentService, and only 2_pkp_potw
        // has one.
        new CommentValidator().validate(form, errors);
        assertEquals(Collections.emptyList(), errors.getGlobalErrors());
        form.setActivityId("3_pkp_potw");
        // The same errors object is reused, so the single message also shows that the first call
        // added none.
        new CommentValidator().validate(form, errors);
        assertEquals(Arrays.asList("Wybrana akcja wymaga dodania komentarza."), errors.getGlobalErrors());
    }

    @Test
    public void theOutgoingLetterIsMailedWithItsDocumentsToThePeopleInformed() throws Exception {
        // The second of the three people informed has no mail address, so two messages are
        // expected.
        context.put("osoba_informowana_login", "anowak;ewis;jkowalski");
        context.put("identyfikator_dokumentu", "KW/15/26/12/0001");
        context.put("nadawca", "jkowalski");
        context.put("nazwa_firmy_odbiorcy", "Beta SA");
        context.put("przedmiot_korespondencj", "Oferta");
        Wyslanie_wiadomosci_email_pkw.execute(value("3_pkw"));
        // The mails arrive later than execute returns, so the test polls up to 50 times at 100 ms,
        // about five seconds, for two messages.
        for (int i = 0; i < 50 && smtp.getMails().size() < 2; i++) {
            Thread.sleep(100);
        }
        List<String> to = new ArrayList<String>();
        for (String mail : smtp.getMails()) {
            // The sender's login appears as the full name, so the job resolves it through the user
            // lookup.
            assertTrue(mail, mail.contains("Korespondencja KW-7: KW/15/26/12/0001 od Jan Kowalski do Beta SA (Oferta)"));
            assertTrue(mail, mail.contains(letter.getName()));
            // Takes the recipient from the recorded SMTP dialogue; (?s) lets .* span lines.
            to.add(mail.replaceAll("(?s).*RCPT TO:<([^>]*)>.*", "$1"));
        }
        // Recipients follow the order of the informed list, with the user without an address
        // skipped.
        assertEquals(Arrays.asList("anna@example.com", "jan@example.com"), to);
    }
}
