/*
 * Makes an empty schema, lets Hibernate create the tables of the listed archive and workflow
 * entities, and binds the program's pool so DBManagement's calls run on the same schema. The
 * single test walks one document class through its life: the order maximum is read while the table
 * is empty, the class is added, its index table is checked, the index path built from the new id
 * is saved with changeDocClass, and the row is read back. The teardown closes the factory and
 * drops the schema.
 */
package com.talrarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;

/**
 * The document classes that the archiving tasks (ArchiveProcesses, ExportProcessToPdf) make through DBManagement,
 * on the table that the DocumentClass entity gives: the first class gets order 0 after an empty maximum, its index
 * table is made, and the index path set after the id is kept.
 */
public class DocClassJdbcDBTest {

    private static final String SCHEMA = "test_s3search_docclass";
    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void create() throws Exception {
        TestSchema.create(SCHEMA);
        // With "create" Hibernate makes the tables of every listed entity when the factory is
        // built.
        sessionFactory = TestSchema.sessionFactory(TestSchema.configuration(SCHEMA, "create", DocumentClass.class, DocumentClassIndex.class,
                DocumentClassAction.class, Directory.class, Device.class, com.valdador.pwfl.archive.WfFile.class,
                com.valdador.pwfl.archive.WfFileVersion.class, com.valdador.pwfl.workflow.activity.ActivityDocument.class,
                com.valdador.pwfl.workflow.process.ProcessEntity.class, com.valdador.pwfl.workflow.activity.ActivityEntity.class,
                com.valdador.pwfl.workflow.activity.ActivityStateEntity.class, com.valdador.pwfl.workflow.activity.ActivityAssignment.class,
                com.valdador.pwfl.workflow.process.ProcessDefinition.class, com.valdador.pwfl.administration.user.User.class,
                com.valdador.pwfl.administration.user.UserGroup.class, com.valdador.pwfl.administration.user.Domain.class,
                com.valdador.pwfl.administration.structure.Position.class,
                com.valdador.pwfl.administration.structure.OrganizationalUnit.class,
                com.valdador.pwfl.administration.structure.Role.class));
        // Binding the pool after the tables exist lets DBManagement reach them through
        // DataSourceFactory.
        TestSchema.bindPool(SCHEMA);
    }

    @AfterClass
    public static void drop() throws Exception {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void anArchivingTasksClassIsAddedThenGivenItsIndexPath() {
        DBManagement dbm = new DBManagement();
        // With no rows the maximum is null, not 0.
        assertNull(dbm.getMaxOrderDocClass());
        DocClassTable dc = new DocClassTable("Archiwum umow", "opis", "", "", null, "false", "false");
        dc.setCipherAlgorithm("");
        dc.setKeyLength(0L);
        dc.setDocClassIndex("true");
        // The order is set to 0 by the caller, matching the empty maximum read above.
        dc.setDocClassOrderId(0L);
        // addDocClass returns the id of the new row, which names the index table and the index
        // path below.
        long id = dbm.addDocClass(dc);
        // The table name is "pm_idx000" followed by the id, so id 5 gives pm_idx0005; a count of 0
        // shows that the table was made and is empty.
        assertEquals(Integer.valueOf(0), new org.springframework.jdbc.core.JdbcTemplate(com.valdador.pwfl.database.DataSourceFactory.getDataSource())
                .queryForObject("select count(*) from pm_idx000" + id, Integer.class));
        // The path depends on the id, so it can only be set after the add.
        dc.setDocClassIndexPath("/idx/indexDir_" + id);
        // changeDocClass returns the id of the row it changed, which must be the same one.
        assertEquals(id, dbm.changeDocClass(dc));

        DocClassTable read = DBManagement.getDocClass(String.valueOf(id));
        assertEquals("Archiwum umow", read.getName());
        assertEquals("/idx/indexDir_" + id, read.getDocClassIndexPath());
        assertEquals("true", read.getDocClassIndex());
        // After one class with order 0, the maximum is 0.
        assertEquals(Long.valueOf(0), dbm.getMaxOrderDocClass());
    }
}
