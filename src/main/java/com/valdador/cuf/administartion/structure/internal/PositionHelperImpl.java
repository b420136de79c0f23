/*
 * Lists every position's symbol, sorted, with HQL on the session HibernateUtil.getSession()
 * returns.
 */
package com.valdador.cuf.administartion.structure.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.cuf.administartion.structure.PositionHelper;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Works as a bean and, created directly, inside the caller's transaction.
 */
@Service
@Transactional(readOnly = true)
public class PositionHelperImpl implements PositionHelper {

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getAllPositionSymbols() {
		// Only p.symbol is selected, so the raw list that list() returns holds strings.
		return HibernateUtil.getSession().createQuery("select p.symbol from Position p order by p.symbol").list();
	}
}
