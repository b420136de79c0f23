/*
 * Runs the three contract document tasks against a real test schema and a configured workflow
 * engine, with the process service and the file saver replaced by proxies. setUp builds the schema
 * holding the archive's document class, installs the proxies and registers a Hibernate transaction
 * manager. It then writes one Word template per task into a temp directory, names them in the
 * engine properties and starts the process whose id the proxies answer to. The file saver proxy
 * keeps what it receives and its PDF text in static fields, and the process service hands out one
 * shared context map. Each test runs a task and checks both, and clear resets them before every
 * test.
 */
package com.talrarex.util.extension.procesUmow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.docx4j.XmlUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.util.extension.procesUmow.automaticTasks.AP_UtworzenieMetryczkiProjektu;
import com.talrarex.util.extension.procesUmow.automaticTasks.AU_UtworzenieFormularzaUmowy;
import com.talrarex.util.extension.procesUmow.automaticTasks.WU_WygenerowanieSzablonuWypowiedzenia;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.StaticApplicationContext;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityStateEntity;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * The contract process's document tasks: each fills the Word template named by its engine property with the
 * process variables (@marker@), turns it into a PDF through docx4j's FO export, adds it to the archive under the
 * class named by DOCUMENT_CLASS_NAME and records the archive's file id in the process variables.
 */
public class ProcesUmowDocumentTasksDBTest {

    private static final String SCHEMA = "test_umowy_docs";
    private static SessionFactory sessionFactory;
    private static TestBeans beans;
    private static File dir;
    /**
     * The only map the process service proxy returns as a process context, so the tasks' variable
     * writes land here and the assertions read them.
     */
    private static final Map<String, Object> context = new HashMap<String, Object>();
    /**
     * Both fields are set by the file saver proxy on its latest call and set back to null before
     * each test.
     */
    private static DocumentDefinition archived;
    private static String archivedText;
    /**
     * The process service proxy reads this on every call, so it must be set before any task runs;
     * it stays null until setUp creates the process.
     */
    private static String processId;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        TestSchema.bindDataSource(SCHEMA);
        Configuration cfg = TestSchema.configuration(SCHEMA, "create", WfFile.class, WfFileVersion.class,
                DocumentClass.class, DocumentClassIndex.class, DocumentClassAction.class, Directory.class, Device.class,
                ActivityDocument.class, ProcessEntity.class, ActivityEntity.class, ActivityStateEntity.class, ActivityAssignment.class,
                ProcessDefinition.class, User.class, UserGroup.class, Domain.class, Position.class, OrganizationalUnit.class, Role.class)
                .addResource("hbm/ProcessTypesTable.hbm.xml")
                .setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
        sessionFactory = TestSchema.sessionFactory(cfg);
        Session s = sessionFactory.openSession();
        s.beginTransaction();
        // The name matches DOCUMENT_CLASS_NAME below, so the tasks find a class to archive under.
        DocumentClass dc = new DocumentClass();
        dc.setName("Umowy");
        s.save(dc);
        s.getTransaction().commit();
        s.close();

        beans = TestBeans.install("sharkTransactionManager", new SharkTransactionManagerImpl(),
                "processService", Proxy.newProxyInstance(ProcessService.class.getClassLoader(), new Class<?>[] { ProcessService.class },
                        (p, m, a) -> m.getName().equals("getProcessContext") && processId.equals(a[0]) ? context : null),
                "fileSaver", Proxy.newProxyInstance(FileSaver.class.getClassLoader(), new Class<?>[] { FileSaver.class }, (p, m, a) -> {
                    // Any FileSaver method lands here, and its first argument is taken as the
                    // document; the PDF text is extracted at once, while the stream is still open.
                    archived = (DocumentDefinition) a[0];
                    try (PDDocument pdf = PDDocument.load(archived.getInputStream())) {
                        archivedText = new PDFTextStripper().getText(pdf);
                    }
                    // Id 42 is the value assertArchivedPdfOf expects in DocIds.
                    WfFile f = new WfFile();
                    f.setId(42L);
                    return f;
                }));
        // The program's Hibernate transaction manager is the primary one beside the engine's.
        RootBeanDefinition tm = new RootBeanDefinition(HibernateTransactionManager.class);
        tm.getPropertyValues().add("sessionFactory", sessionFactory).add("autodetectDataSource", false);
        tm.setPrimary(true);
        // The bean is registered in the context SpringContext returns, which must be a
        // StaticApplicationContext for the cast to succeed.
        StaticApplicationContext context = (StaticApplicationContext) SpringContext.getInstance();
        context.registerBeanDefinition("transactionManager", tm);

        // The directory is created before the properties below, because template() writes into it.
        dir = Files.createTempDirectory("umowy").toFile();
        Properties p = new Properties();
        p.setProperty("TransactionManagerClassName", "com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory");
        p.setProperty("DOCUMENT_CLASS_NAME", "Umowy");
        p.setProperty("DOCXTemplatePATHForProjectMetric", template("metryczka.docx"));
        p.setProperty("DOCXTemplatePATHForAgreementForm", template("formularz.docx"));
        p.setProperty("DOCXTemplatePATHForTermination", template("wypowiedzenie.docx"));
        // The tasks read their template paths and the document class from these engine properties.
        Shark.configure(p);

        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            SharkConnection c = Shark.getInstance().getSharkConnection();
            // The process is created and committed in its own transaction; release runs in finally
            // even if connecting or creating fails.
            c.connect(t, "tester", "", "PlusWorkflow", null);
            processId = c.createProcess(t, "sample", "sample_process").key();
            t.commit();
        } finally {
            t.release();
        }
    }

    /**
     * Writes a docx with one paragraph holding two markers, followed by three one-column tables
     * that each have a header cell and an empty second row, and returns the file's path.
     */
    private static String template(String name) throws Exception {
        File f = new File(dir, name);
        WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
        docx.getMainDocumentPart().addParagraphOfText("Umowa nr @nr_umowy@ z @kontrahent@");
        // The tasks' table flags name three tables, of which the second is filled from ';'-separated
        // variables: a header row naming the variable and a row giving the format.
        String[] tables = { "Strony", "@osoba_opiniujaca|Opiniujacy@", "Podpisy" };
        for (String header : tables) {
            docx.getMainDocumentPart().addObject(XmlUtils.unmarshalString("<w:tbl xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                    + "<w:tblGrid><w:gridCol w:w=\"4000\"/></w:tblGrid><w:tr><w:tc><w:p><w:r><w:t>" + header
                    + "</w:t></w:r></w:p></w:tc></w:tr><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>"));
        }
        docx.save(f);
        return f.getPath();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Resets the engine properties, then closes what setUp opened; the null checks cover a
        // setUp that failed part way.
        Shark.configure(new Properties());
        if (beans != null) {
            beans.close();
        }
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        TestSchema.drop(SCHEMA);
    }

    @Before
    public void clear() {
        context.clear();
        // Two of the values fill the paragraph markers; the ';'-separated value fills the second
        // table, and both of its names must appear in the PDF.
        context.put("nr_umowy", "U/7/2026");
        context.put("kontrahent", "ACME");
        context.put("osoba_opiniujaca", "Anna Nowak;Jan Kowalski");
        // Clearing the captures keeps a PDF left by an earlier test from passing this test's
        // assertions.
        archived = null;
        archivedText = null;
    }

    private static AppParameter param(String value) {
        // Only the value is set, typed as String; the tasks get the process id and the activity id
        // this way.
        return new AppParameter(null, null, null, value, String.class);
    }

    /** The archived file is a PDF made from the task's own template, stored under the configured class. */
    private static void assertArchivedPdfOf(String templateName) {
        // The metric task, for example, must archive a file whose name starts with "metryczka_"
        // and ends with ".pdf".
        assertTrue(archived.getFileName(), archived.getFileName().startsWith(templateName + "_") && archived.getFileName().endsWith(".pdf"));
        // Both markers must be replaced by the values put into the context in clear().
        assertTrue(archivedText, archivedText.contains("Umowa nr U/7/2026 z ACME"));
        assertTrue(archivedText, archivedText.contains("Anna Nowak") && archivedText.contains("Jan Kowalski"));
        assertEquals("Umowy", archived.getDescription());
        assertEquals("admin", archived.getUserName());
        // "42" is the id the file saver proxy returned; "Tak" is the flag that the
        // missing-template test expects to stay unset.
        assertEquals("42", context.get("DocIds"));
        assertEquals("Tak", context.get("wygenerowano_szablon"));
    }

    @Test
    public void projectMetricIsGeneratedFromItsTemplate() throws Exception {
        AP_UtworzenieMetryczkiProjektu.execute(param(processId), param("2_pu_metryczka"), new AppParameter());
        assertArchivedPdfOf("metryczka");
    }

    @Test
    public void theProjectMetricTaskFailsWhenItsTemplateIsMissing() throws Exception {
        // sDOCXTemplate is static, so the real path is saved here and put back in finally;
        // otherwise later tests would read the missing file.
        String template = AP_UtworzenieMetryczkiProjektu.sDOCXTemplate;
        AP_UtworzenieMetryczkiProjektu.sDOCXTemplate = new File(dir, "brak.docx").getPath();
        try {
            AP_UtworzenieMetryczkiProjektu.execute(param(processId), param("2_pu_metryczka"), new AppParameter());
            fail("the task completed without a document");
        } catch (Exception expected) {
            // clear() removed the flag, so null means the task failed before setting it.
            assertNull(context.get("wygenerowano_szablon"));
        } finally {
            AP_UtworzenieMetryczkiProjektu.sDOCXTemplate = template;
        }
    }

    @Test
    public void agreementFormIsGeneratedFromItsTemplate() throws Exception {
        AU_UtworzenieFormularzaUmowy.execute(param(processId), param("3_pu_au"), new AppParameter());
        assertArchivedPdfOf("formularz");
    }

    @Test
    public void terminationTemplateIsGeneratedFromItsTemplate() throws Exception {
        WU_WygenerowanieSzablonuWypowiedzenia.execute(param(processId), param("4_wu"), new AppParameter());
        assertArchivedPdfOf("wypowiedzenie");
    }
}
