package com.talrarex.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.action.GetProcessHistoryAction;
import com.talrarex.util.GanttData;
import com.talrarex.util.part002.Part002Db;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The Gantt chart applet's data: GetProcessHistory.do serializes the process history as GanttData[], one per
 * activity, with the performer and the start and end in the format GantChart parses.
 */
public class ProcessGanttDBTest {

	private static final String SCHEMA = "test_r6e_gantt";
	private static String processId;
	private static SessionFactory sessionFactory;
	private static TestBeans beans;

	@BeforeClass
	public static void startAndReview() throws Exception {
		TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql");
		Properties shark = TestSchema.sharkProperties(SCHEMA);
		shark.setProperty("SchedulerToolAgent.sharkUsername", "admin");
		shark.setProperty("SchedulerToolAgent.sharkPassword", "admin");
		Shark.configure(shark);
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Administrators", "tester", "x", "Anna", "Tester", null);
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl(TestSchema.url(SCHEMA));
		ds.setUser(TestSchema.USER);
		ds.setPassword(TestSchema.PASSWORD);
		DataSourceFactory.bindDataSource(ds);
		Configuration cfg = TestSchema.configuration(SCHEMA, "none");
		sessionFactory = cfg.buildSessionFactory();
		HibernateUtil.init(sessionFactory, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, cfg);
		// nobody delegated the sample's activities
		beans = TestBeans.install("activityService", Part002Db.idle(ActivityService.class));
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, "sample", "sample_process");
			p.start(t);
			WfActivity review = p.get_sequence_step(t, 0)[0];
			review.get_sequence_assignment(t, 0)[0].set_accepted_status(t, true);
			review.set_process_context(t, Collections.singletonMap("decision", "reject"));
			review.complete(t);
			t.commit();
			processId = p.key();
		} finally {
			t.release();
		}
	}

	@AfterClass
	public static void restore() throws Exception {
		if (beans != null) {
			beans.close();
		}
		Shark.configure(new Properties());
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void theHistoryIsSentAsGanttDataOfEachActivity() throws Exception {
		MockHttpServletRequest request = Part002Db.request("tester");
		request.setParameter("processId", processId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GetProcessHistoryAction().execute(Part002Db.mapping("welcome"), null, request, response);
		GanttData[] history;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
			history = (GanttData[]) in.readObject();
		}
		assertEquals(2, history.length);
		assertEquals("Review", history[0].getSTaskName());
		assertEquals("Anna Tester", history[0].getSPerformer());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertFalse(sdf.parse(history[0].getSEndDate()).before(sdf.parse(history[0].getSStartDate())));
		assertEquals("Rejected", history[1].getSTaskName());
		assertNull(history[1].getSPerformer());
	}
}
