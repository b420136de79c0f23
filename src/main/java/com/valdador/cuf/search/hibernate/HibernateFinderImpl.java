/*
 * Runs entity searches described by a HibernateQueryDefinition. find builds a detached criteria
 * for the definition's type with its aliases, filters and optional distinct-root transformer. It
 * then adds fetch joins and sort orders and passes the criteria, start and limit to the query
 * executor. findCounted runs find for the page, then builds a second criteria from the same
 * definition, projects it to a row count or a distinct id count, and executes it on the executor's
 * session. Public methods run inside a Spring transaction.
 */
package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HibernateFinderImpl implements HibernateFinder {

    @Autowired
    private QueryExecutor qe;

    @Autowired
    private SessionFactory sf;

    @Override
    public <T> List<T> find(HibernateQueryDefinition filterDefinition) {
    	DetachedCriteria dc = buildFilteredCriteria(filterDefinition);
    	addJoins(dc, filterDefinition.getJoins());
        addSorters(dc, filterDefinition.getSorters());
        return qe.findByCriteria(dc, filterDefinition.getStart(), filterDefinition.getLimit());
    }
    
    private void addAdditionalOptions(DetachedCriteria dc, HibernateQueryDefinition filterDefinition) {
    	// Distinct root entity drops duplicate root objects from the result in memory, which arise
    	// when joins return one row per associated record.
    	if (filterDefinition.isDistinct()) {
    		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    	}
    }

    private void addSorters(DetachedCriteria dc, List<Sorter> sorters) {
        // Orders are added in list order, so the first sorter is the primary sort key; any
        // direction other than DESC, null included, sorts ascending.
        for (Sorter sorter : sorters) {
            if (sorter.getDirection() == SortDirection.DESC) {
                dc.addOrder(Order.desc(sorter.getProperty()));
            } else {
                dc.addOrder(Order.asc(sorter.getProperty()));
            }
        }
    }
    
    private void addJoins(DetachedCriteria dc, List<String> joins) {
    	for(String join: joins) {
    		// Each path is fetched with a join, so the association loads in the same query as its
    		// owner.
    		dc.setFetchMode(join, FetchMode.JOIN);
    	}
	}

    @Override
    public <T> CountedResult<T> findCounted(HibernateQueryDefinition filterDefinition) {
    	List<T> list = find(filterDefinition);

        // The count uses a fresh criteria, so it gets none of the fetch joins, sort orders or
        // paging of the page query.
        DetachedCriteria count = buildFilteredCriteria(filterDefinition);
        addCountProjection(count, filterDefinition);
        // The projection yields a single number; its string form is parsed so any numeric type
        // comes back as a Long.
        Long total = Long.valueOf(count.getExecutableCriteria(qe.getSession()).uniqueResult().toString());
        return new CountedResult<T>(total, list);
    }
    
    private void addCountProjection(DetachedCriteria count, HibernateQueryDefinition filterDefinition) {
    	// With distinct results, counting rows would also count duplicates from joins, so the
    	// entity's identifier is counted distinctly. For example, one order joined to three lines
    	// counts as 1, not 3.
    	if (filterDefinition.isDistinct()) {
            ClassMetadata cmd = sf.getClassMetadata(filterDefinition.getType());
            String idProperty = cmd.getIdentifierPropertyName();
            count.setProjection(Projections.countDistinct(idProperty));
        } else {
            count.setProjection(Projections.rowCount());
        }
	}

    private DetachedCriteria buildFilteredCriteria(HibernateQueryDefinition filterDefinition) {
        DetachedCriteria dc = DetachedCriteria.forClass(filterDefinition.getType());
        // Aliases let filter property paths such as alias.field reach associated entities.
        addAliases(dc, filterDefinition.getAliases());
        for (HibernateFilter filter : filterDefinition.getFilters()) {
        	dc.add(filter.buildCriterion());
        }
        addAdditionalOptions(dc, filterDefinition);
        return dc;
    }
    
    private void addAliases(DetachedCriteria dc, Map<String, String> aliases) {
    	for (String key : aliases.keySet()) {
    		dc.createAlias(key, aliases.get(key));
		}
	}

}
