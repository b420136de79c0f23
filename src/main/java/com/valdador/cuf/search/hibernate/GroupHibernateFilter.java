/*
 * Combines child filters into one Hibernate criterion: buildCriterion wraps each child's criterion
 * in a disjunction when the operator is OR and in a conjunction otherwise, so nested groups form a
 * tree of AND/OR restrictions. Children are set as a whole list or appended one at a time.
 */
package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class GroupHibernateFilter implements HibernateFilter {

    private boolean group = true;
    private LogicOperator logicOperator;
    private List<HibernateFilter> filters;

    public LogicOperator getLogicOperator() {
        return logicOperator;
    }

    public void setLogicOperator(LogicOperator logicOperator) {
        this.logicOperator = logicOperator;
    }

    public List<HibernateFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<HibernateFilter> filters) {
        this.filters = filters;
    }

    @Override
    public Criterion buildCriterion() {
        Junction group = null;
        // Any operator other than OR, null included, produces AND.
        if (getLogicOperator() == LogicOperator.OR) {
            group = Restrictions.disjunction();
        } else {
            group = Restrictions.conjunction();
        }
        for (HibernateFilter filter : getFilters()) {
            group.add(filter.buildCriterion());
        }
        return group;
    }

    public void addFilter(HibernateFilter filter) {
        // The list is created on first use, so a group built only through addFilter needs no
        // setFilters call.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(filter);
    }

}
