package com.valdador.pwfl.administration.user;

import java.util.List;

/**
 * The login domains (LDAP directories) users can sign in through. The program's implementation is
 * {@code DomainServiceImpl} (bean "domainService").
 */
public interface DomainService {

	Domain getByName(String name, String... joins);

	/** Id and name of every domain (other fields unset). */
	List<Domain> getDomainList();

	Domain getDomain(Long id);
}
