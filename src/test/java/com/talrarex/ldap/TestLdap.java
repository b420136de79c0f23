package com.talrarex.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valdador.pwfl.administration.user.Domain;

import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * An in-memory LDAP directory "dc=firma,dc=local" on a free port of 127.0.0.1 for the LDAP jobs' tests: the reader
 * "cn=reader,dc=firma,dc=local" (password "secret"), under "ou=Ludzie" the user "cn=Jan Nowak" (sAMAccountName
 * jnowak, password "tajne", member of "cn=Ksiegowosc,ou=Grupy"), and a Domain set up to read it as the program
 * reads an Active Directory.
 */
public final class TestLdap implements AutoCloseable {

	public final InMemoryDirectoryServer server;
	/** The searches the directory received, each as "base filter". */
	public final List<String> searches = new CopyOnWriteArrayList<String>();

	public TestLdap() throws Exception {
		// Spring's JNDI stand-in, once activated by a test, stays the JVM's initial-context builder; deactivated it
		// hands out the context factory the environment names (the LDAP one), as a container does
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.getCurrentContextBuilder();
		if (jndi != null) {
			jndi.deactivate();
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=firma,dc=local");
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=reader,dc=firma,dc=local", "secret");
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
				searches.add(request.getRequest().getBaseDN() + " " + request.getRequest().getFilter());
			}
		});
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=firma,dc=local", "objectClass: domain", "dc: firma");
		server.add("dn: ou=Ludzie,dc=firma,dc=local", "objectClass: organizationalUnit", "ou: Ludzie");
		server.add("dn: ou=Grupy,dc=firma,dc=local", "objectClass: organizationalUnit", "ou: Grupy");
		server.add("dn: cn=Jan Nowak,ou=Ludzie,dc=firma,dc=local", "objectClass: user", "cn: Jan Nowak", "sAMAccountName: jnowak",
				"givenName: Jan", "sn: Nowak", "mail: jan@firma.local", "userPassword: tajne",
				"memberOf: cn=Ksiegowosc,ou=Grupy,dc=firma,dc=local");
		server.add("dn: cn=Ksiegowosc,ou=Grupy,dc=firma,dc=local", "objectClass: group", "cn: Ksiegowosc",
				"member: cn=Jan Nowak,ou=Ludzie,dc=firma,dc=local");
		server.startListening();
	}

	/** The given domain, named "firma", pointed at this directory with the reader's account and AD-like mappings. */
	public Domain configure(Domain domain) {
		domain.setDomainName("firma");
		domain.setDomainServerAdres("127.0.0.1");
		domain.setDomainServerPort(server.getListenPort());
		domain.setUsernameTemplate("cn=<user>,dc=firma,dc=local");
		domain.setDomainUser("reader");
		domain.setDomainPassword("secret");
		domain.setDomainBaseSearch("dc=firma,dc=local");
		domain.setUsernameMapping("sAMAccountName");
		domain.setFirstnameMapping("givenName");
		domain.setLastnameMapping("sn");
		domain.setEmailMapping("mail");
		domain.setMemberMapping("member");
		domain.setMemberOfMapping("memberOf");
		return domain;
	}

	/** Whether the throwable was thrown inside the licence's user-limit check (LicenseVerificator.areNextUsersAllowed). */
	public static boolean thrownByUserLimitCheck(Throwable e) {
		for (StackTraceElement frame : e.getStackTrace()) {
			if (frame.getClassName().equals("com.valdador.pwfl.license.LicenseVerificator")
					&& frame.getMethodName().equals("areNextUsersAllowed")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() {
		server.shutDown(true);
	}
}
