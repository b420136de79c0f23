package com.talrarex.applets;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.action.GetDrawImageAction;
import com.talrarex.util.drawImage.DrawImageMap;
import com.talrarex.util.part002.Part002Db;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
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
 * The process map applet's data and drawing: GetDrawImage.do serializes the map of a running process, and the
 * applet's map panel (Graph) reads it as GraphProcess does, colouring the task the process is at as current and
 * the tasks after it as next.
 */
public class ProcessMapDBTest {

	private static final String SCHEMA = "test_r5e_processmap";
	private static String processId;
	private static SessionFactory sessionFactory;
	private static TestBeans beans;

	@BeforeClass
	public static void startSample() throws Exception {
		System.setProperty("java.awt.headless", "true");
		TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql");
		Properties shark = TestSchema.sharkProperties(SCHEMA);
		shark.setProperty("SchedulerToolAgent.sharkUsername", "admin");
		shark.setProperty("SchedulerToolAgent.sharkPassword", "admin");
		Shark.configure(shark);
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
	public void theMapShowsTheCurrentTaskAndTheTasksAfterIt() throws Exception {
		MockHttpServletRequest request = Part002Db.request("tester");
		request.setParameter("processId", processId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GetDrawImageAction().execute(Part002Db.mapping("welcome"), null, request, response);
		DrawImageMap map;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
			map = (DrawImageMap) in.readObject();
		}
		assertEquals(3, map.getAlActivities().size());
		assertEquals("review", map.getAlHistoryActivities().get(0));
		Graph graph = new Graph(map);
		assertEquals(2, graph.activityTable.get(graph.findPosActiv("review")).state);
		assertEquals(3, graph.activityTable.get(graph.findPosActiv("number")).state);
		assertEquals(3, graph.activityTable.get(graph.findPosActiv("rejected")).state);
		assertEquals(graph.participantHeight * map.getAlParticipant().size(), graph.appletHeight);
		int height = graph.appletHeight;
		graph.zoom(0);
		assertEquals((int) (height / map.getAlParticipant().size() * graph.scalePlus) * map.getAlParticipant().size(), graph.appletHeight);
	}
}
