package com.talrarex.util;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.TestBeans;

import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The engine stand-in on a schema of the test class with the engine's tables (its scheduler as the default
 * configuration's administrator), the program's data source and HibernateUtil over the same schema, the beans the
 * test installs, and processes started as "tester".
 */
public final class EngineDb implements AutoCloseable {

	/** What a test does in the transaction that started the process, after the start. */
	public interface Started {
		void run(SharkTransaction t, WfProcess p) throws Exception;
	}

	public final String schema;
	public final SessionFactory sessionFactory;
	private TestBeans beans;

	private EngineDb(String schema, SessionFactory sessionFactory) {
		this.schema = schema;
		this.sessionFactory = sessionFactory;
	}

	public static EngineDb start(String schema) throws Exception {
		return start(schema, new Properties());
	}

	/** As above, with settings of the engine besides the schema's (e.g. PackagesToLoad). */
	public static EngineDb start(String schema, Properties settings) throws Exception {
		TestSchema.create(schema, "src/main/resources/sql/10-shark.sql");
		Properties shark = TestSchema.sharkProperties(schema);
		shark.putAll(settings);
		shark.setProperty("SchedulerToolAgent.sharkUsername", "admin");
		shark.setProperty("SchedulerToolAgent.sharkPassword", "admin");
		Shark.configure(shark);
		TestSchema.bindDataSource(schema);
		Configuration cfg = TestSchema.configuration(schema, "none");
		SessionFactory sf = TestSchema.sessionFactory(cfg);
		return new EngineDb(schema, sf);
	}

	/** Installs the beans (name, bean, …) in the program's Spring context until close. */
	public void install(Object... namesAndBeans) {
		beans = TestBeans.install(namesAndBeans);
	}

	/** Starts the process as "tester" (with the context, when given); its id. */
	public static String startProcess(String pkg, String process, Map<String, Object> context, Started started) throws Exception {
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, pkg, process);
			if (context != null) {
				p.set_process_context(t, context);
			}
			p.start(t);
			if (started != null) {
				started.run(t, p);
			}
			t.commit();
			return p.key();
		} finally {
			t.release();
		}
	}

	/** Starts the shipped sample process as "tester"; its id. */
	public static String startSample() throws Exception {
		return startProcess("sample", "sample_process", null, null);
	}

	@Override
	public void close() throws Exception {
		if (beans != null) {
			beans.close();
		}
		Shark.configure(new Properties());
		sessionFactory.close();
		TestSchema.drop(schema);
	}
}
