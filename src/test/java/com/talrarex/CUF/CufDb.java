package com.talrarex.CUF;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The program's database for the CUF tests: a schema of the test class with the engine's tables, the engine
 * stand-in on it, the program's data source and HibernateUtil over it (its tables made for the given entities,
 * since the CUF factory would see the same tables of another schema; its current session that of a Spring transaction when
 * one runs, as the program's), and the CUF session factory built anew.
 */
public final class CufDb {

	private CufDb() {
	}

	public static SessionFactory start(String schema, Class<?>... entities) throws Exception {
		return start(schema, new String[0], entities);
	}

	/** As above, with Hibernate mapping files (hbm/*.hbm.xml) besides the annotated entities. */
	public static SessionFactory start(String schema, String[] mappings, Class<?>... entities) throws Exception {
		TestSchema.create(schema, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
		Shark.configure(TestSchema.sharkProperties(schema));
		TestSchema.bindDataSource(schema);
		TestSchema.createHibernateSequence(schema);
		Configuration cfg = TestSchema.configuration(schema, "update", entities).setProperty("hibernate.current_session_context_class",
				com.talrarex.database.hibernate.SpringOrThreadSessionContext.class.getName());
		for (String mapping : mappings) {
			cfg.addResource(mapping);
		}
		SessionFactory sf = TestSchema.sessionFactory(cfg);
		CUFHibernateUtil.initSessionFactory();
		return sf;
	}

	public static void stop(String schema, SessionFactory sf) throws Exception {
		CUFHibernateUtil.initSessionFactory();
		if (sf != null) {
			sf.close();
		}
		Shark.configure(new Properties());
		TestSchema.drop(schema);
	}

	/** Starts the shipped sample process as "tester"; its id and the id of its open activity. */
	public static String[] startSample(Map<String, Object> context) throws Exception {
		SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			WfProcess p = c.createProcess(t, "sample", "sample_process");
			p.set_process_context(t, context == null ? Collections.<String, Object>emptyMap() : context);
			p.start(t);
			t.commit();
			WfActivity[] open = p.get_activities_in_state("open").get_next_n_sequence(0);
			return new String[] { p.key(), open[0].key() };
		} finally {
			t.release();
		}
	}
}
