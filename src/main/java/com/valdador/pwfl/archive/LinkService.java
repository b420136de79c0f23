package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Optional;

/**
 * Links (sets) of document classes, their indexes and connections.
 */
public interface LinkService {

	Link getLink(Long linkId, String... joins);

	Link getByName(String linkName, String... joins);

	List<LinkConnection> getAllLinkConnectionsForLink(Long linkId);

	void deleteLink(Long linkId);

	void deleteLinkIndex(Long linkIndexId);

	/** Stores a new link; gives its id. */
	Long addLink(Link link);

	void addLinkIndex(LinkIndex linkIndex);

	/** Connects an index of a link to an index of a document class. */
	void addLinkConnection(Long linkId, Long linkIndexId, Long docClassId, Long docClassIndexId);

	LinkIndex getLinkIndex(Long linkIndexId, String... joins);

	/** The link's index of that name, if there is one. */
	Optional<LinkIndex> getLinkIndexByName(Long linkId, String indexName);

	/** The link's indexes, in their order. */
	List<LinkIndex> getLinkIndicesForLink(Long linkId);

	List<LinkConnection> getLinkConnectionsForLink(Long linkId, String... joins);

	List<LinkConnection> getLinkConnectionsForLinkIndex(Long linkIndexId, String... joins);

	/** The link's name or description in the user's language. */
	String getLinkTranslation(Long linkId, TranslatedFieldType type);

	/** The link index's name or description in the user's language. */
	String getLinkIndexTranslation(Long linkIndexId, TranslatedFieldType type);

	Link get(Long id);

	List<Link> getAll(String... joins);
}
