/*
 * Runs a create, update, list and delete round through ApplicationController and a real
 * ApplicationService, over a schema that holds only the Application table. All requests share one
 * transaction opened on HibernateUtil's session, and it is rolled back at the end even when the
 * test passes, so no rows remain. The class-level methods only build and drop the schema and its
 * session factory.
 */
package com.valdador.pwfl.web.controller.api.applications;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.applications.application.domain.Application;
import com.valdador.pwfl.applications.application.service.ApplicationService;
import com.valdador.pwfl.web.controller.api.applications.application.ApplicationController;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/** The applications built in the program (/api/applications) over their table, through the controller and its service. */
public class ApplicationControllerDBTest {

    private static final String SCHEMA = "applications_001_test";
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        // "create" builds the Application table from the mapping.
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", Application.class);
        sessionFactory = TestSchema.sessionFactory(cfg);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void applicationsAreCreatedListedUpdatedAndDeleted() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ApplicationController(new ApplicationService()))
                .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
        ObjectMapper json = new ObjectMapper();
        // Opened before the first request so every request runs in this one transaction.
        Session session = HibernateUtil.getSession();
        session.beginTransaction();
        try {
            JsonNode created = json.readTree(mvc.perform(post("/applications").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"Fleet\",\"description\":\"company cars\"}")).andExpect(status().isCreated())
                    .andReturn().getResponse().getContentAsString());
            // The id from the create answer is the one used by the update, the not-found check and
            // the deletes.
            long id = created.get("id").asLong();

            mvc.perform(put("/applications/" + id).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"Fleet 2\",\"description\":\"cars\"}")).andExpect(status().isOk());
            // No row has the created id plus 1000 inside this rolled-back transaction, so the
            // update answers 404.
            mvc.perform(put("/applications/" + (id + 1000)).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"Ghost\"}")).andExpect(status().isNotFound());

            JsonNode all = json.readTree(mvc.perform(get("/applications")).andReturn().getResponse().getContentAsString());
            // Still one row, so the update changed the created application instead of adding one.
            assertEquals(1, all.size());
            assertEquals("Fleet 2", all.get(0).get("name").asText());

            mvc.perform(delete("/applications/" + id)).andExpect(status().isNoContent());
            // A second delete of the same id also answers 204, so deleting an absent id is not an
            // error here.
            mvc.perform(delete("/applications/" + id)).andExpect(status().isNoContent());
            assertEquals(0, json.readTree(mvc.perform(get("/applications")).andReturn().getResponse().getContentAsString()).size());
        } finally {
            // Rolled back even on success, so the table is empty for the next run.
            session.getTransaction().rollback();
        }
    }
}
