/*
 * Reads, stores and deletes replacements through the current Hibernate session, inside the
 * transaction the class-level @Transactional opens. It also turns them into the rows the replace
 * variables page lists.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;

/** The variables of process definitions that take the new user's information when work is transferred. */
@Service
@Transactional
public class ReplacementService {

	public Replacement get(Long id) {
		return (Replacement) HibernateUtil.getSession().get(Replacement.class, id);
	}

	/** The replacement of this process definition, variable and type, or null. */
	public Replacement getReplacement(String processDefId, String variableId, UserInfoType type) {
		// uniqueResult throws if more than one row matches; the table's unique constraint on these
		// three columns keeps it to at most one.
		return (Replacement) HibernateUtil.getSession().createCriteria(Replacement.class)
				.add(Restrictions.eq("processDefId", processDefId))
				.add(Restrictions.eq("variableId", variableId))
				.add(Restrictions.eq("type", type))
				.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public List<Replacement> getAll() {
		// Ordering by ascending id keeps the listing's order the same between calls.
		return HibernateUtil.getSession().createCriteria(Replacement.class).addOrder(Order.asc("id")).list();
	}

	public void save(Replacement replacement) {
		// saveOrUpdate inserts a replacement without an id, which the identity column then
		// assigns, and updates one that has an id.
		HibernateUtil.getSession().saveOrUpdate(replacement);
	}

	public void delete(Replacement replacement) {
		HibernateUtil.getSession().delete(replacement);
	}

	public ReplacementDto toDto(Replacement replacement) {
		// variableName is filled with the variable id. typeName is the message for the lowercased
		// type, so EMAIL reads changeuser.replacement.type.email; a null type throws here.
		return new ReplacementDto(replacement.getId(), replacement.getProcessDefId(), replacement.getVariableId(),
				replacement.getVariableId(), replacement.getType(),
				MessageHelper.getMessage("changeuser.replacement.type." + replacement.getType().name().toLowerCase()));
	}
}
