package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.part002.Part002Db;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.form.HistoryForm;
import com.valdador.pwfl.workflow.form.internal.FormBuilderServiceImpl;
import com.valdador.pwfl.workflow.form.internal.FormServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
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

/** One task of a process's history (/ShowDetailHistory.do): the task and its form with the values the task holds. */
public class ShowDetailHistoryActionDBTest {

	private static final String SCHEMA = "test_r5e_detailhistory";
	private static String processId;
	private static String activityId;
	private static TestBeans beans;
	private static SessionFactory sessionFactory;

	private static void inject(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeClass
	public static void startSample() throws Exception {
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
		FormServiceImpl formService = new FormServiceImpl();
		inject(formService, "ps", Part002Db.idle(ProcessService.class));
		FormBuilderServiceImpl formBuilderService = new FormBuilderServiceImpl();
		inject(formBuilderService, "formService", formService);
		beans = TestBeans.install("formBuilderService", formBuilderService);
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, "sample", "sample_process");
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("comment", "looks fine");
			p.set_process_context(t, context);
			p.start(t);
			WfActivity review = p.get_sequence_step(t, 0)[0];
			t.commit();
			processId = p.key();
			activityId = review.key();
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
	public void theTaskIsShownWithItsFormAndTheValuesItHolds() throws Exception {
		MockHttpServletRequest request = Part002Db.request("tester");
		request.setParameter("histActivityId", activityId);
		request.setParameter("ProcessId", processId);
		assertEquals("taskhistory", new ShowDetailHistoryAction().execute(Part002Db.mapping("taskhistory", "welcome"), null, request,
				new MockHttpServletResponse()).getName());
		assertEquals(activityId, ((HistoryVariable) request.getAttribute("activityHistory")).getActivityKey());
		HistoryForm form = (HistoryForm) request.getAttribute("valdadorForm");
		assertEquals(2, form.getForm().getElements().size());
		assertEquals("comment", form.getForm().getElements().get(1).getField().getVariableId());
		assertEquals("looks fine", form.getValues().get("comment"));
	}
}
