/*
 * Reads document class associations and finds, for one document, the documents of the other class
 * that an association pairs with it. For each index pair, the document's own value becomes a
 * filter on the other class's index, and DocumentFinder.findByIndexes runs these filters together
 * with any the caller gives. When the association has a separator, a parent's value lists several
 * child values. From the child side a LIKE filter narrows the search, and the hits are then
 * checked in memory and paged by hand. A user without read rights on the associated class gets the
 * empty result.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Sorter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentClassAssociationServiceImpl implements DocumentClassAssociationService {

	@Autowired
	private DocumentFinder documentFinder;

	@Override
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<DocumentClassAssociation> getDocClassAssociationsForParentDocClass(Long parentDocClassId) {
		List<DocumentClassAssociation> associations = HibernateUtil.getSession().createCriteria(DocumentClassAssociation.class)
				.add(Restrictions.eq("parentClass.id", parentDocClassId)).addOrder(Order.asc("id")).list();
		// Loads the displayed child indexes while the read-only transaction is open, so callers
		// can use them after it ends.
		associations.forEach(a -> Hibernate.initialize(a.getDisplayedChildIndexes()));
		return associations;
	}

	@Override
	@Transactional(readOnly = true)
	public CountedResult<WfDocument> getAssociatedDocumentsFromClass(Long documentClassId, Long documentId, Long associatedDocumentClassId,
			Long associationId, List<IndexFilter> filters, List<Sorter> sorters, Integer start, Integer limit, String userName) {
		// One empty result serves every case that finds nothing.
		CountedResult<WfDocument> none = new CountedResult<>(0, Collections.<WfDocument>emptyList());
		DocumentClassAssociation association = (DocumentClassAssociation) HibernateUtil.getSession().get(DocumentClassAssociation.class,
				associationId);
		WfDocument document = documentFinder.getDocument(documentId, documentClassId);
		// A missing association, a missing document and a lack of read rights all give an empty
		// result, not an error; the right is checked only once both objects exist.
		if (association == null || document == null || !mayRead(associatedDocumentClassId, userName)) {
			return none;
		}
		// Decides the direction: on the parent side the document's parent index values filter the
		// child indexes, otherwise the reverse. A class associated with itself always counts as
		// the parent side.
		boolean parentSide = association.getParentClass().getId().equals(documentClassId);
		List<IndexFilter> pairing = new ArrayList<>();
		// on the child side of a separated value: the parent indexes whose list must hold the child's value
		List<Long> listedIn = new ArrayList<>();
		for (AssociatedIndexes pair : association.getAssociatedIndexes()) {
			DocumentClassIndex own = parentSide ? pair.getParentIndex() : pair.getChildIndex();
			DocumentClassIndex other = parentSide ? pair.getChildIndex() : pair.getParentIndex();
			Object value = document.getIndexValue(own.getId());
			// A blank string counts as empty. If associateOnEmptyValues is off, a single empty
			// index ends the search with no result; if it is on, the other class's index must be
			// null as well.
			if (value == null || StringUtils.isBlank(value.toString())) {
				if (!association.isAssociateOnEmptyValues()) {
					return none;
				}
				pairing.add(new SimpleIndexFilter(other.getId(), null, FilterOperator.ISNULL));
			} else if (StringUtils.isNotEmpty(association.getSeparator()) && value instanceof String) {
				// the parent's value lists several child values; a child's value may be one of them
				List<String> parts = Arrays.stream(StringUtils.splitByWholeSeparator((String) value, association.getSeparator()))
						.map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
				// With separator ";" the value "A; B; C" becomes [A, B, C] after the trim and the
				// empty-part filter, and the children whose value is in that list match.
				if (parentSide) {
					pairing.add(new SimpleIndexFilter(other.getId(), parts, FilterOperator.IN));
				} else {
					// A LIKE with % on both sides finds the child's value anywhere in a parent's
					// list, so it also matches parts of longer entries. For example, the child
					// value 12 matches the list "112; 5"; the check below drops such parents.
					pairing.add(new SimpleIndexFilter(other.getId(), "%" + value + "%", FilterOperator.LIKE));
					// Only the parent index id is recorded; pairedIndex finds the child's index
					// again later.
					listedIn.add(other.getId());
				}
			} else {
				// Without a separator, or for a value that is not a String, the match is plain
				// equality.
				pairing.add(new SimpleIndexFilter(other.getId(), value));
			}
		}
		if (filters != null) {
			// The caller's filters join the pairing filters in the same search.
			pairing.addAll(filters);
		}
		if (listedIn.isEmpty()) {
			// With no LIKE filter to recheck, the finder does the paging and the count itself.
			return documentFinder.findByIndexes(associatedDocumentClassId, pairing, sorters, start, limit, "documentClass");
		}
		// LIKE also finds values that only contain the child's value: keep the parents whose list holds it as a whole
		String separator = association.getSeparator();
		List<WfDocument> found = new ArrayList<>();
		// The search is unpaged (start and limit null) because the recheck can drop documents, and
		// the count and the page must come from what is left.
		for (WfDocument parent : documentFinder.findByIndexes(associatedDocumentClassId, pairing, sorters, null, null, "documentClass").getData()) {
			boolean listed = true;
			for (Long indexId : listedIn) {
				Object list = parent.getIndexValue(indexId);
				// &= keeps listed true only if every recorded index holds the child's value as a
				// whole entry. For example, with separator ";" the list "112; 5" splits to [112,
				// 5], which lacks 12.
				listed &= list != null && Arrays.stream(StringUtils.splitByWholeSeparator(list.toString(), separator)).map(String::trim)
						.anyMatch(v -> v.equals(document.getIndexValue(pairedIndex(association, indexId)).toString().trim()));
			}
			if (listed) {
				found.add(parent);
			}
		}
		// A start past the end gives an empty page, not an exception. For example, with 5 found,
		// start 10 and limit 20, from and to are both 5; with start 2 and limit 2 the page is
		// items 2 and 3.
		int from = start == null ? 0 : Math.min(start, found.size());
		int to = limit == null ? found.size() : Math.min(found.size(), from + limit);
		// The count is that of all rechecked matches, not of the page. The page is copied into a
		// new list so the result holds no view of found.
		return new CountedResult<>(found.size(), new ArrayList<>(found.subList(from, to)));
	}

	/** The child index paired with the parent index. */
	private static Long pairedIndex(DocumentClassAssociation association, Long parentIndexId) {
		// Takes the first pair whose parent index matches. It is only called with ids recorded
		// from those pairs, so get() finds one.
		return association.getAssociatedIndexes().stream().filter(p -> p.getParentIndex().getId().equals(parentIndexId)).findFirst()
				.get().getChildIndex().getId();
	}

	private static boolean mayRead(Long documentClassId, String userName) {
		try {
			// A checkRight result of zero or more counts as read permission.
			return Authorization.checkRight(RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).read().build(),
					userName, false, false) >= 0;
		} catch (SQLException e) {
			// A failure to read the rights becomes an unchecked exception instead of counting as
			// no permission.
			throw new IllegalStateException("Could not read the rights of " + userName + " to the document class " + documentClassId, e);
		}
	}
}
