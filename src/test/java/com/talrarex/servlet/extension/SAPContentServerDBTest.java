/*
 * Starts the program's root Spring context on a schema of its own and drives the SAPContentServer
 * servlet with content-server requests, checking statuses, headers and bodies. start records the
 * current SpringContext, starts the program, and creates an archive directory plus repositories A1
 * and FI in it. stop closes that context, restores the earlier one and drops the schema. All tests
 * share one archive, so each works on its own docId or repository and none depends on test order.
 * Signed-request tests store a DSA certificate with certSet and add a PKCS#7 secKey. The
 * syncIndexes tests go through the web service servlet instead.
 */
package com.talrarex.servlet.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.Log4jConfigurer;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.database.TestSchema;
import com.talrarex.integration.sap.services.SAPContentServerWebServiceServlet;
import com.talrarex.util.extension.SyncIndexesRequest;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.HomeDirectory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.plugin.framework.PluginFramework;

/**
 * The content server as SAP uses it: the servlet gets the requests that SAP sends (command first in the
 * query, the code's own parameter names, no secKey, which the code allows) and works on the archive of
 * the program's root context (applicationContext.xml) over a schema of its own. Repository A1 has SAP's
 * indexes docId, pVersion and docProt; FI has those and the indexes that the index sync writes.
 */
public class SAPContentServerDBTest {

    private static final String SCHEMA = "test_sap_content_server";
    /**
     * FI is created with these index names after the three protocol indexes, so the index sync has
     * index columns of these names to write into.
     */
    private static final String[] SYNC_INDEXES = { "Numer ReadSoft", "Numer dostawcy", "Numer faktury",
            "Data wystawienia", "Data księgowania", "Numer dokumentu księgowego", "Numer umowy", "Numer projektu",
            "Typ faktury", "Dział gospodarczy", "Kod kreskowy", "Typ dokumentu archiwizowanego", "Klasa dokumentu",
            "Kod umowy na refinansowanie 1", "Kod umowy na refinansowanie 2", "Kod umowy na refinansowanie 3",
            "Numer umowy na refinansowanie 1", "Numer umowy na refinansowanie 2", "Numer umowy na refinansowanie 3",
            "Numer wniosku 1", "Numer wniosku 2", "Numer wniosku 3", "Nazwa projektu" };

    /**
     * context is set only if startProgram returns. stopProgram closes it only when it is non-null.
     */
    private static XmlWebApplicationContext context;
    /**
     * This is the SpringContext instance from before start; stop hands it back to the program.
     */
    private static ApplicationContext previous;

    /** The program's root context on its own schema, started as PlusWorkflowListener's context loader starts it. */
    public static XmlWebApplicationContext startProgram(String schema) throws Exception {
        // Every script in src/main/resources/sql is run, sorted by path string so they execute in
        // lexical name order.
        String[] sql;
        try (Stream<Path> files = Files.list(Paths.get("src/main/resources/sql"))) {
            sql = files.map(Path::toString).sorted().toArray(String[]::new);
        }
        // log4j as PlusWorkflowListener sets it up (web.xml's log4jConfigLocation); a stopped program shuts it down
        Log4jConfigurer.initLogging("classpath:log4j.properties");
        // Order matters here: the schema and its scripts, then hibernate_sequence, then the pool
        // binding, then the engine configured on that schema. The engine is configured before
        // Shark.getInstance is used below.
        TestSchema.create(schema, sql);
        TestSchema.createHibernateSequence(schema);
        TestSchema.bindPool(schema);
        Shark.configure(TestSchema.sharkProperties(schema));
        // the engine settings of the program's PlusWorkflow.conf, which the listener gives the engine
        Shark.getInstance().getProperties().putAll(PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf"));
        HomeDirectory home = new HomeDirectory(Files.createTempDirectory("home"), true);
        // The plugin directory property points into the new home. It is set before Config.read and
        // the refresh, and stopProgram clears it.
        System.setProperty(PluginFramework.DIRECTORY_PROPERTY, home.path("plugins").toString());
        Config config = Config.read(home);
        // as PlusWorkflowListener's context loader, with Hibernate kept to this schema
        XmlWebApplicationContext context = new XmlWebApplicationContext() {
            @Override
            protected void loadBeanDefinitions(DefaultListableBeanFactory factory) throws IOException {
                super.loadBeanDefinitions(factory);
                factory.registerSingleton("plusworkflowConfig", config);
                // With a resolvable dependency, any bean that autowires a HomeDirectory receives
                // this home, even though home is not a named bean.
                factory.registerResolvableDependency(HomeDirectory.class, home);
                ((Properties) factory.getBeanDefinition("sessionFactory").getPropertyValues()
                        .getPropertyValue("hibernateProperties").getValue()).setProperty("hibernate.default_schema", schema);
            }
        };
        // Rooted at src/main/webapp with a file-system loader, the config location below resolves
        // to the source tree's applicationContext.xml.
        context.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        context.setConfigLocation("/WEB-INF/applicationContext.xml");
        // If refresh throws, startProgram throws as well and the caller's context stays null.
        context.refresh();
        return context;
    }

    @BeforeClass
    public static void start() throws Exception {
        // The current instance is saved before the program starts, because starting it may replace
        // it.
        previous = SpringContext.getInstance();
        context = startProgram(SCHEMA);

        // The directory must exist before the repositories, since repository places each class in
        // getAllDirectories().get(0). The only directory start creates is "sap", which the
        // adminContRep test checks.
        createArchiveDirectory(context, "sap");
        repository("A1");
        repository("FI", SYNC_INDEXES);
    }

    /** Through the started program's archive storage: a disk device in a temporary folder with one directory. */
    public static void createArchiveDirectory(ApplicationContext context, String name) throws Exception {
        // The device is created before the directory that refers to it. Each call uses a new
        // temporary folder as the device path.
        ArchiveStorageService storage = context.getBean(ArchiveStorageService.class);
        Device device = new Device();
        device.setDeviceName("disk");
        device.setDevicePath(Files.createTempDirectory("archive").toString());
        device.setDeviceSize(1000000L);
        storage.createDevice(device);
        Directory directory = new Directory();
        directory.setDirectoryName(name);
        directory.setDirectorySize(1000L);
        directory.setDirectoryThreshold(900L);
        directory.setDevice(device);
        storage.createDirectory(directory);
    }

    /**
     * The description "Repozytorium " + name is what serverInfo later reports as
     * contRepDescription. Every index is a STRING index: first docId, pVersion and docProt, then
     * the names in more, in the order given.
     */
    private static void repository(String name, String... more) {
        DocumentClassService classes = context.getBean(DocumentClassService.class);
        DocumentClass dc = new DocumentClass();
        dc.setName(name);
        dc.setDescription("Repozytorium " + name);
        dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
        classes.createDocumentClass(dc);
        List<String> names = new java.util.ArrayList<>(Arrays.asList("docId", "pVersion", "docProt"));
        names.addAll(Arrays.asList(more));
        for (String indexName : names) {
            DocumentClassIndex index = new DocumentClassIndex();
            index.setName(indexName);
            index.setType(IndexType.STRING);
            // The index is attached by dc.getId(), the id that createDocumentClass leaves on dc.
            classes.addIndexToDocumentClass(dc.getId(), index);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProgram(context, previous, SCHEMA);
    }

    /** Closes the context of startProgram (if it started), gives the program back the previous one and drops the schema. */
    public static void stopProgram(XmlWebApplicationContext context, ApplicationContext previous, String schema) throws Exception {
        if (context != null) {
            context.close();
            // The earlier context is set back only if this class started one; otherwise the shared
            // instance was never replaced.
            new SpringContext().setApplicationContext(previous);
        }
        // These steps run even when start failed part way, so the plugin property and the engine
        // configuration do not carry over into later test classes.
        System.clearProperty(PluginFramework.DIRECTORY_PROPERTY);
        Shark.configure(new Properties());
        TestSchema.drop(schema);
    }

    private static MockHttpServletResponse send(String method, String query, String contentType, String body) throws Exception {
        // A text body is sent as UTF-8 bytes. A null body stays null, so the request then has no
        // content or content type.
        return sendBytes(method, query, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private static MockHttpServletResponse sendBytes(String method, String query, String contentType, byte[] body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/SAPContentServer.customServlet");
        request.setQueryString(query);
        // Each &-separated pair is split at its first '='. A pair without '=' gets an empty value.
        // For example, "adminContRep&pVersion=0047" yields parameter adminContRep = "" and
        // pVersion = "0047", so the command travels as an empty-valued parameter.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            // as the container does, the parameter is the decoded value and the query string stays as sent
            request.addParameter(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        // The content type and body are set only when there is a body, which matches the GET and
        // DELETE calls that send none.
        if (body != null) {
            request.setContentType(contentType);
            request.setContent(body);
        }
        // as Jetty and Tomcat do, a header set to null is left out (the mock would throw)
        MockHttpServletResponse response = new MockHttpServletResponse() {
            @Override
            public void setHeader(String name, String value) {
                if (value != null) {
                    super.setHeader(name, value);
                }
            }
        };
        // Each call uses a new servlet instance, and no init runs before service.
        new SAPContentServer().service(request, response);
        return response;
    }

    private static void create(String contRep, String docId, String content) throws Exception {
        // Every helper-created document is a data component of type text/plain in the repository
        // given.
        MockHttpServletResponse created = send("PUT", "create&pVersion=0047&contRep=" + contRep + "&docId=" + docId
                + "&compId=data", "text/plain", content);
        // The error header serves as the assertion message, so a failed create shows the server's
        // own reason.
        assertEquals(created.getHeader("X-ErrorDescription"), 201, created.getStatus());
    }

    @Test
    public void adminContRepCreatesTheRepositoryAndKeepsTheCertificate() throws Exception {
        // Commands here carry no secKey; the servlet accepts unsigned admin calls.
        assertEquals(200, send("GET", "adminContRep&pVersion=0047&contRep=B1&operation=create", null, null).getStatus());
        // The description the servlet gives differs from the one repository() sets for A1 and FI.
        DocumentClass created = context.getBean(DocumentClassService.class).getDocumentClass("B1", "directory");
        assertEquals("Repozytorium wiedzy gospodarczej B1", created.getDescription());
        assertEquals("sap", created.getDirectory().getDirectoryName());
        assertEquals(200, send("GET", "adminContRep&pVersion=0047&contRep=B1&operation=open", null, null).getStatus());
        // Opening a repository that does not exist answers 404.
        assertEquals(404, send("GET", "adminContRep&pVersion=0047&contRep=XX&operation=open", null, null).getStatus());

        // The certificate body is sent as plain bytes, and certGet returns those bytes.
        assertEquals(200, send("PUT", "adminContRep&pVersion=0047&contRep=B1&operation=certSet", "application/octet-stream", "CERT-1").getStatus());
        assertEquals("CERT-1", send("GET", "adminContRep&pVersion=0047&contRep=B1&operation=certGet", null, null)
                .getContentAsString().trim());
        // Both an unknown operation and a missing operation answer 400.
        assertEquals(400, send("GET", "adminContRep&pVersion=0047&contRep=B1&operation=other", null, null).getStatus());
        assertEquals(400, send("GET", "adminContRep&pVersion=0047&contRep=B1", null, null).getStatus());
    }

    /** A DSA key pair as SAP signs its URLs with (SHA-1, 1024 bits). */
    private static KeyPair dsa() throws Exception {
        // Every call gives a new key pair. A second dsa() therefore yields a key that does not
        // match the stored certificate, and the 401 cases rely on that.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** certSet as SAP sends it: the certificate of the key (CN=SAP, serial 1), binary, in the body. */
    private static byte[] storeCertificate(KeyPair key) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // The issuer and serial 1 match the IssuerAndSerialNumber that signed() puts in its
        // SignerInfo.
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X500Principal("CN=SAP"));
        generator.setSubjectDN(new X500Principal("CN=SAP"));
        generator.setNotBefore(new Date());
        // The certificate is valid for 86400000 ms, which is 24 hours from now.
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(key.getPublic());
        generator.setSignatureAlgorithm("SHA1withDSA");
        byte[] certificate = generator.generate(key.getPrivate()).getEncoded();
        // The certificate is always stored through A1's certSet, whatever repository the later
        // signed request names.
        assertEquals(200, sendBytes("PUT", "adminContRep&pVersion=0047&contRep=A1&operation=certSet", "application/octet-stream", certificate).getStatus());
        return certificate;
    }

    /** The UTC time, as expiration carries it, this many hours from now. */
    private static String expiration(int hours) {
        // Fourteen digits from year to second in UTC. For example, an hour after 09:30:00 UTC ends
        // in 103000.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The multiplication is done in long. A negative hours value gives a time in the past,
        // which the expiry test uses.
        return utc.format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /** The query with the secKey SAP adds: PKCS#7 signed data of the message (the signed values) with signed attributes. */
    private static String signed(String query, String message, KeyPair key) throws Exception {
        AlgorithmIdentifier sha1 = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
        // The signed attributes state content type data and hold the SHA-1 digest of the message's
        // UTF-8 bytes; the message itself is not embedded.
        DERSet attributes = new DERSet(new ASN1Encodable[] {
                new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)),
                new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(
                        MessageDigest.getInstance("SHA-1").digest(message.getBytes(StandardCharsets.UTF_8))))) });
        Signature signature = Signature.getInstance("SHA1withDSA");
        signature.initSign(key.getPrivate());
        // Because signed attributes are present, the signature covers their DER-encoded set, as
        // PKCS#7 requires, and not the message itself.
        signature.update(attributes.getEncoded(ASN1Encoding.DER));
        SignerInfo signer = new SignerInfo(new ASN1Integer(1), new IssuerAndSerialNumber(new X500Name("CN=SAP"), BigInteger.ONE),
                sha1, attributes, new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa_with_sha1), new DEROctetString(signature.sign()), null);
        // The SignedData carries no content, certificates or CRLs, so the servlet must verify
        // against the certificate stored earlier.
        byte[] secKey = new ContentInfo(PKCSObjectIdentifiers.signedData, new SignedData(new ASN1Integer(1), new DERSet(sha1),
                new ContentInfo(PKCSObjectIdentifiers.data, null), null, null, new DERSet(signer))).getEncoded(ASN1Encoding.DER);
        // Base64 may contain '+', '/' and '=', so it is URL-encoded. sendBytes then decodes it
        // back into the parameter while the query string keeps it encoded.
        return query + "&secKey=" + URLEncoder.encode(Base64.getEncoder().encodeToString(secKey), "UTF-8");
    }

    @Test
    public void adminContRepTakesOnlyASecKeyOfTheStoredCertificate() throws Exception {
        KeyPair sap = dsa();
        byte[] certificate = storeCertificate(sap);
        // Only the first certificate.length bytes are compared, so bytes that follow the
        // certificate in the answer do not affect the check.
        byte[] got = send("GET", "adminContRep&pVersion=0047&contRep=A1&operation=certGet", null, null).getContentAsByteArray();
        assertArrayEquals(certificate, Arrays.copyOf(got, certificate.length));

        String expiration = expiration(1);
        String create = "adminContRep&pVersion=0047&contRep=B2&operation=create&authId=CN%3DSAP&expiration=" + expiration;
        // The message joins the signed values in query order: repository, operation, authId as
        // sent (still percent-encoded) and expiration.
        String message = "B2createCN%3DSAP" + expiration;
        // A signature by a fresh key is refused with 401, and the repository is not created.
        assertEquals(401, send("GET", signed(create, message, dsa()), null, null).getStatus());
        assertNull(context.getBean(DocumentClassService.class).getDocumentClass("B2"));
        assertEquals(200, send("GET", signed(create, message, sap), null, null).getStatus());
        assertEquals("B2", context.getBean(DocumentClassService.class).getDocumentClass("B2").getName());
    }

    @Test
    public void getTakesOnlyAnUnexpiredSecKeyOfTheStoredCertificate() throws Exception {
        create("A1", "D9", "nine");
        KeyPair sap = dsa();
        storeCertificate(sap);
        String expiration = expiration(1);
        String get = "get&pVersion=0047&contRep=A1&docId=D9&accessMode=r&authId=CN%3DSAP&expiration=" + expiration;
        // For get, the message joins repository, docId, access mode r, authId and expiration.
        assertEquals(401, send("GET", signed(get, "A1D9rCN%3DSAP" + expiration, dsa()), null, null).getStatus());
        assertEquals("nine", send("GET", signed(get, "A1D9rCN%3DSAP" + expiration, sap), null, null).getContentAsString());
        // An expiration an hour in the past is refused even though the key and signature are
        // correct.
        String past = expiration(-1);
        String expired = "get&pVersion=0047&contRep=A1&docId=D9&accessMode=r&authId=CN%3DSAP&expiration=" + past;
        assertEquals(401, send("GET", signed(expired, "A1D9rCN%3DSAP" + past, sap), null, null).getStatus());
    }

    @Test
    public void docGetTakesOnlyASecKeyOfTheStoredCertificate() throws Exception {
        create("A1", "D10", "ten");
        KeyPair sap = dsa();
        storeCertificate(sap);
        String expiration = expiration(1);
        String docGet = "docGet&pVersion=0047&contRep=A1&docId=D10&accessMode=r&authId=CN%3DSAP&expiration=" + expiration;
        assertEquals(401, send("GET", signed(docGet, "A1D10rCN%3DSAP" + expiration, dsa()), null, null).getStatus());
        // docGet checks the same way as get: a foreign key gets 401 and the stored key gets 200.
        assertEquals(200, send("GET", signed(docGet, "A1D10rCN%3DSAP" + expiration, sap), null, null).getStatus());
    }

    @Test
    public void createAndDeleteTakeOnlyASecKeyOfTheStoredCertificate() throws Exception {
        KeyPair sap = dsa();
        storeCertificate(sap);
        String expiration = expiration(1);
        String create = "create&pVersion=0047&contRep=A1&docId=D11&compId=data&accessMode=c&authId=CN%3DSAP&expiration=" + expiration;
        // For create, the compId data and access mode c come between docId and authId in the
        // message.
        assertEquals(401, send("PUT", signed(create, "A1D11datacCN%3DSAP" + expiration, dsa()), "text/plain", "x").getStatus());
        assertEquals(201, send("PUT", signed(create, "A1D11datacCN%3DSAP" + expiration, sap), "text/plain", "x").getStatus());
        // Delete uses access mode d, and its message carries no compId.
        String delete = "delete&pVersion=0047&contRep=A1&docId=D11&accessMode=d&authId=CN%3DSAP&expiration=" + expiration;
        assertEquals(401, send("DELETE", signed(delete, "A1D11dCN%3DSAP" + expiration, dsa()), null, null).getStatus());
        assertEquals(200, send("DELETE", signed(delete, "A1D11dCN%3DSAP" + expiration, sap), null, null).getStatus());
    }

    @Test
    public void createPutsTheComponentIntoTheArchiveAndGetReturnsIt() throws Exception {
        create("A1", "D1", "hello SAP");
        MockHttpServletResponse got = send("GET", "get&pVersion=0047&contRep=A1&docId=D1", null, null);
        assertEquals(200, got.getStatus());
        assertEquals("hello SAP", got.getContentAsString());
        // The stored content type comes back with ";version=1" appended.
        assertEquals("text/plain;version=1", got.getContentType());
        assertEquals("data", got.getHeader("X-compId"));

        // An unknown repository gives 404. The descr component cannot be created (403), and a
        // create without compId gives 400.
        assertEquals(404, send("PUT", "create&pVersion=0047&contRep=XX&docId=D1&compId=data", "text/plain", "x").getStatus());
        assertEquals(403, send("PUT", "create&pVersion=0047&contRep=A1&docId=D1&compId=descr", "text/plain", "x").getStatus());
        assertEquals(400, send("PUT", "create&pVersion=0047&contRep=A1&docId=D1", "text/plain", "x").getStatus());
    }

    @Test
    public void createByPostStoresEachPartOfTheMultipartBody() throws Exception {
        // The part's own X-compId and Content-Type headers name the component and its type, so the
        // query carries no compId.
        String body = "--XyZ\r\nX-compId: data\r\nContent-Type: application/pdf\r\n\r\n%PDF-1.4\r\n--XyZ--\r\n";
        MockHttpServletResponse created = send("POST", "create&pVersion=0047&contRep=A1&docId=D2",
                "multipart/form-data; boundary=XyZ", body);
        assertEquals(201, created.getStatus());
        MockHttpServletResponse got = send("GET", "get&pVersion=0047&contRep=A1&docId=D2", null, null);
        assertEquals("%PDF-1.4", got.getContentAsString());
        assertEquals("application/pdf;version=1", got.getContentType());
    }

    @Test
    public void getReturnsOnlyTheRequestedByteRangeOfTheData() throws Exception {
        create("A1", "D8", "0123456789");
        // toOffset is exclusive: offsets 2 to 5 of "0123456789" give bytes 2, 3 and 4, so "234"
        // with length 3.
        MockHttpServletResponse range = send("GET", "get&pVersion=0047&contRep=A1&docId=D8&fromOffset=2&toOffset=5", null, null);
        assertEquals(200, range.getStatus());
        assertEquals("234", range.getContentAsString());
        assertEquals("3", range.getHeader("X-Content-Length"));
        // With no toOffset, the range runs to the end: from 7 that is "789".
        assertEquals("789", send("GET", "get&pVersion=0047&contRep=A1&docId=D8&fromOffset=7", null, null).getContentAsString());
    }

    @Test
    public void getReturnsTheIndexesAndTheNoteOfTheDocument() throws Exception {
        create("A1", "D3", "abc");
        MockHttpServletResponse descr = send("GET", "get&pVersion=0047&contRep=A1&docId=D3&compId=descr", null, null);
        assertEquals(200, descr.getStatus());
        // descr lists the document's indexes as "name: value" lines joined by CRLF. docProt holds
        // crud although the create request never sent it.
        assertEquals("docId: D3\r\ndocProt: crud\r\npVersion: 0047", descr.getContentAsString());
        // note is a component of its own, and offsets apply to it the same way.
        MockHttpServletResponse note = send("GET", "get&pVersion=0047&contRep=A1&docId=D3&compId=note&fromOffset=1", null, null);
        assertEquals("3", note.getContentAsString());
        // get on an unknown docId answers 409, whereas docGet and delete answer 404.
        assertEquals(409, send("GET", "get&pVersion=0047&contRep=A1&docId=NONE", null, null).getStatus());
        // A fromOffset greater than toOffset is refused with 400.
        assertEquals(400, send("GET", "get&pVersion=0047&contRep=A1&docId=D3&fromOffset=2&toOffset=1", null, null).getStatus());
    }

    @Test
    public void docGetAnswersTheDocumentAsMultipartWithItsComponents() throws Exception {
        create("A1", "D4", "four");
        MockHttpServletResponse doc = send("GET", "docGet&pVersion=0047&contRep=A1&docId=D4", null, null);
        assertEquals(200, doc.getStatus());
        // The two components are the data and the note, each a part with its X-compId and
        // Content-Length headers.
        assertEquals("2", doc.getHeader("X-numComps"));
        assertEquals("D4", doc.getHeader("X-docId"));
        String body = doc.getContentAsString();
        assertTrue(body, body.contains("X-compId: data\r\n") && body.contains("X-compId: note\r\n"));
        assertTrue(body, body.contains("Content-Length: 4\r\n") && body.contains("four\r\n"));
        // The body ends with the closing boundary, which carries the trailing "--".
        assertTrue(body, body.trim().endsWith("--"));
        assertEquals(404, send("GET", "docGet&pVersion=0047&contRep=A1&docId=NONE", null, null).getStatus());
    }

    @Test
    public void createAnswersSuccessWithoutAnErrorAndAnErrorWithTheLengthOfItsText() throws Exception {
        MockHttpServletResponse created = send("PUT", "create&pVersion=0047&contRep=A1&docId=D6&compId=data", "text/plain", "six");
        assertEquals(201, created.getStatus());
        assertEquals(null, created.getHeader("X-ErrorDescription"));
        // Success sends neither an error header nor a body.
        assertEquals(0, created.getContentAsByteArray().length);
        MockHttpServletResponse refused = send("PUT", "create&pVersion=0047&contRep=A1&docId=D6", "text/plain", "x");
        assertEquals(400, refused.getStatus());
        // An error carries its text as the body, with Content-Length set to that body's byte
        // count.
        assertEquals(refused.getContentAsByteArray().length, refused.getContentLength());
    }

    @Test
    public void docGetDeclaresTheLengthOfTheBodyItSends() throws Exception {
        create("A1", "D7", "seven");
        MockHttpServletResponse doc = send("GET", "docGet&pVersion=0047&contRep=A1&docId=D7", null, null);
        assertEquals(200, doc.getStatus());
        // The declared length matches the multipart body, and the same holds for the 404 answer.
        assertEquals(doc.getContentAsByteArray().length, doc.getContentLength());
        MockHttpServletResponse missing = send("GET", "docGet&pVersion=0047&contRep=A1&docId=NONE", null, null);
        assertEquals(404, missing.getStatus());
        assertEquals(missing.getContentAsByteArray().length, missing.getContentLength());
    }

    @Test
    public void deleteRemovesTheDocument() throws Exception {
        create("A1", "D5", "five");
        assertEquals(200, send("DELETE", "delete&pVersion=0047&contRep=A1&docId=D5", null, null).getStatus());
        // Once deleted, the document is unknown: get answers 409 and a second delete answers 404.
        assertEquals(409, send("GET", "get&pVersion=0047&contRep=A1&docId=D5", null, null).getStatus());
        assertEquals(404, send("DELETE", "delete&pVersion=0047&contRep=A1&docId=D5", null, null).getStatus());
        // A secKey is optional, but one that is present is checked; "K" is no valid signature and
        // gets 401.
        assertEquals(401, send("DELETE", "delete&pVersion=0047&contRep=A1&docId=D5&secKey=K", null, null).getStatus());
    }

    @Test
    public void serverInfoDescribesTheServerAndTheRepository() throws Exception {
        MockHttpServletResponse info = send("GET", "serverInfo&pVersion=0047&contRep=A1", null, null);
        assertEquals(200, info.getStatus());
        String text = info.getContentAsString();
        // The answer is semicolon-separated key=value text, with server fields first, then the
        // repository's.
        assertTrue(text, text.startsWith("serverStatus=Running;"));
        assertTrue(text, text.contains(";pVersion=0047;contRep=A1;contRepDescription=Repozytorium A1;contRepStatus=Running;"));
        // An unknown repository gives 500 here rather than 404. Asking for resultAs=xml gives 400.
        assertEquals(500, send("GET", "serverInfo&pVersion=0047&contRep=XX", null, null).getStatus());
        assertEquals(400, send("GET", "serverInfo&pVersion=0047&resultAs=xml", null, null).getStatus());
    }

    @Test
    public void syncIndexesWritesTheValuesIntoTheDocumentsOfTheDocId() throws Exception {
        create("FI", "F1", "invoice");
        // The request elements use prefix e, which soap() declares on the envelope, because soap()
        // inserts this fragment as is.
        String request = "<e:SyncIndexesRequest><e:docId>F1</e:docId><e:invoiceNo>FV/1/2026</e:invoiceNo>"
                + "<e:supplierNo>S-7</e:supplierNo></e:SyncIndexesRequest>";
        String answer = soap("admin", "FI", request).getContentAsString();
        assertTrue(answer, answer.contains(">true</success>"));
        // The same request against unknown repository XX answers success false.
        assertTrue(soap("admin", "XX", request).getContentAsString().contains(">false</success>"));

        DocumentClass fi = context.getBean(DocumentClassService.class).getDocumentClass("FI");
        // findByIndexes takes index id to value, so the docId index of FI is looked up first,
        // mapped to "F1", and the file is found through it.
        Map<Long, Object> docId = java.util.Collections.singletonMap(
                context.getBean(com.valdador.pwfl.archive.DocumentClassIndexFinder.class).findByDocumentClass(fi.getId())
                        .stream().filter(i -> i.getName().equals("docId")).findFirst().get().getId(), "F1");
        WfFile file = context.getBean(FileFinder.class).findByIndexes(docId, fi.getId()).get(0);
        // the task runs on the service's own threads
        for (int i = 0; i < 100; i++) {
            Map<String, Object> values = context.getBean(FileService.class).getIndexData(file.getId(), fi.getId());
            if (values.containsValue("FV/1/2026")) {
                // Both written values must be present, and the docId index must still hold F1.
                assertTrue(values.containsValue("S-7"));
                assertTrue(values.containsValue("F1"));
                return;
            }
            Thread.sleep(100);
        }
        fail("the index values were not written");
    }

    @Test
    public void theRestrictionHandlerLetsOnlyAValidUserCallTheService() throws Exception {
        // Password "wrong" fails the restriction handler, which answers a SOAP fault with status
        // 500 and its login message.
        MockHttpServletResponse refused = soap("wrong", "FI", "");
        assertEquals(500, refused.getStatus());
        assertTrue(refused.getContentAsString().contains("Niepoprawny login"));
    }

    /** SAP's syncIndexes call through the web service's servlet, as user admin with this password. */
    private static MockHttpServletResponse soap(String password, String contRep, String requests) throws Exception {
        // Each call uses a new servlet, initialised under name "sap" on an empty servlet context.
        SAPContentServerWebServiceServlet servlet = new SAPContentServerWebServiceServlet();
        servlet.init(new MockServletConfig(new MockServletContext(), "sap"));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/SAPContentServerService");
        // The servlet path and path info let the servlet find the service by name,
        // SAPContentServerService.
        request.setServletPath("/services");
        request.setPathInfo("/SAPContentServerService");
        request.setContentType("text/xml; charset=UTF-8");
        // password, contRep and requests are inserted into the XML unescaped: in0 holds the
        // credentials, in1 the repository and in2 the request elements.
        request.setContent(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:s=\"http://services.sap.integration.talrarex.com\" xmlns:e=\"http://extension.util.talrarex.com\">"
                + "<soap:Body><s:syncIndexes><s:in0><e:password>" + password + "</e:password><e:username>admin</e:username>"
                + "</s:in0><s:in1>" + contRep + "</s:in1><s:in2>" + requests + "</s:in2></s:syncIndexes></soap:Body>"
                + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }
}
