/*
 * Creates a schema with the two OAuth2 tables, starts a local HTTP server on a free port as the
 * token endpoint, and gives OAuth2Service a real client service. Before each test, inside a
 * transaction rolled back afterwards, a client named mail is saved with its token URL pointing at
 * that server, the secret sent in the post body, and PKCE on. The endpoint decodes and records
 * each form: code good gets a 200 with an access token numbered by the request count, and anything
 * else gets a 400 invalid_grant. The tests cover the exchange form, a refused duplicate name, a
 * refresh by update, and a refused code.
 */
package com.valdador.pwfl.administration.email.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Connection;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Mailboxes connected through an OAuth 2 client: the code is exchanged at the client's token endpoint (a
 * local HTTP server here) and the tokens are kept under the connection's name.
 */
public class OAuth2ConnectionDBTest {

	private static final String SCHEMA = "test_oauth2";

	private static SessionFactory sessionFactory;
	/** HibernateUtil's settings before this class, put back afterwards. */
	private static Object[] previous;
	private static HttpServer tokenEndpoint;
	/**
	 * The server handler thread adds to this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static final OAuth2Service service = new OAuth2Service();

	@BeforeClass
	public static void start() throws Exception {
		// The home property is set to a new temporary directory only if it is absent.
		if (System.getProperty("plusworkflow.home") == null) {
			System.setProperty("plusworkflow.home", Files.createTempDirectory("oauth2").toString());
		}
		TestSchema.create(SCHEMA);
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", OAuth2Client.class, OAuth2Connection.class);
		// Captured before the session factory is built, so stop can put back HibernateUtil as it
		// was before this class.
		previous = TestSchema.hibernateUtilState();
		sessionFactory = TestSchema.sessionFactory(cfg);
		ReflectionTestUtils.setField(service, "clientService", new OAuth2ClientService());

		// Port 0 lets the system choose a free port; begin reads it back for the client's token
		// URL.
		tokenEndpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tokenEndpoint.createContext("/token", exchange -> {
			// The whole body is URL-decoded, so the assertions can match plain text such as
			// client_secret=s3cret.
			String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			requests.add(form);
			boolean good = form.contains("code=good");
			// The token number is the request count: the first exchange in a test gives AT-1 and
			// the second gives AT-2.
			byte[] body = (good ? "{\"access_token\":\"AT-" + requests.size() + "\",\"refresh_token\":\"RT\",\"expires_in\":3600}"
					: "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(good ? 200 : 400, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		tokenEndpoint.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each resource is released only if start got far enough to create it.
		if (previous != null) {
			TestSchema.restoreHibernateUtil(previous);
		}
		if (tokenEndpoint != null) {
			tokenEndpoint.stop(0);
		}
		if (sessionFactory != null) {
			sessionFactory.close();
			TestSchema.drop(SCHEMA);
		}
	}

	@Before
	public void begin() {
		// Everything in a test, the saved client included, happens in this transaction and is
		// rolled back after the test.
		HibernateUtil.getSession().beginTransaction();
		OAuth2Client client = new OAuth2Client();
		client.setName("mail");
		client.setClientId("pwfl");
		// The secret is set in plain form, and the test expects exactly this text in the exchange
		// form.
		client.setDecryptedClientSecret("s3cret");
		client.setAuthenticationMethod(OAuth2AuthenticationMethod.CLIENT_SECRET_POST);
		client.setAuthorizationUrl("http://127.0.0.1/authorize");
		client.setTokenUrl("http://127.0.0.1:" + tokenEndpoint.getAddress().getPort() + "/token");
		client.setRedirectUrl("http://localhost:8080/api/oauth/redirect");
		client.setPkce(true);
		HibernateUtil.getSession().save(client);
		// Cleared after the save, so requests.get(0) is the test's first exchange and token
		// numbering restarts at 1.
		requests.clear();
	}

	@After
	public void rollback() {
		HibernateUtil.getSession().getTransaction().rollback();
	}

	@Test
	public void theCodeIsExchangedWithTheSecretAndVerifierAndItsTokensKeptByName() throws Exception {
		// The arguments are the client name, the connection name, the code, and the PKCE verifier.
		OAuth2Connection connection = service.createNewConnection("mail", "office", "good", "verifier-1");

		String form = requests.get(0);
		assertTrue(form, form.contains("grant_type=authorization_code") && form.contains("client_secret=s3cret") && form.contains("code_verifier=verifier-1"));
		assertEquals("AT-1", connection.getAccessToken());
		try {
			// The taken name is refused before any token request: the following update receives
			// AT-2, not AT-3.
			service.createNewConnection("mail", "office", "good", null);
			fail("a second connection took a name in use");
		} catch (IllegalArgumentException expected) {
			assertEquals("oauth_connection_exists", expected.getMessage());
		}
		assertEquals("AT-2", service.updateConnection("mail", "office", "good", null).getAccessToken());
	}

	@Test(expected = HttpClientErrorException.class)
	public void aCodeTheProviderRefusesConnectsNothing() throws Exception {
		// Code bad makes the endpoint answer 400, which the service lets through as this
		// exception.
		service.createNewConnection("mail", "office", "bad", null);
	}
}
