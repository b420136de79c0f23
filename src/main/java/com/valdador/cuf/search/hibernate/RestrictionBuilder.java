/*
 * Maps a property, value and FilterOperator to a Hibernate Criterion, with one branch per
 * operator. EQ, LIKE, NOTEQ, GT and LT compare the property with the value, and ISNULL and NOTNULL
 * ignore the value. BETWEEN, IN and NOTIN read the value as an array or a List.
 */
package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.FilterOperatorNotSupported;

import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class RestrictionBuilder {
    
    public static Criterion buildRestriction(String property, Object value, FilterOperator operator) {
        if (operator == FilterOperator.EQ) {
            return Restrictions.eq(property, value);
        }
        
        if (operator == FilterOperator.LIKE) {
            // The value is passed through unchanged, so any wildcards must already be in it.
            return Restrictions.like(property, value);
        }
        
        if (operator == FilterOperator.NOTEQ) {
            // As in SQL, rows where the property is null do not match a not-equal restriction.
            return Restrictions.ne(property, value);
        }
        
        if (operator == FilterOperator.BETWEEN) {

            // When value is neither an array nor a List, both bounds stay null and no
            // restriction is applied.
            Object lowerBound = null;
            Object upperBound = null;

            // Only the first two elements are read, so the array or list must hold at least two.
            if (value instanceof Object[]) {
                Object[] val = (Object[]) value;
                lowerBound = val[0];
                upperBound = val[1];
            } else if (value instanceof List<?>) {
                List<?> val = (List<?>) value;
                lowerBound = val.get(0);
                upperBound = val.get(1);
            }
            
            // an open-ended range falls back to a single comparison
            if (lowerBound == null && upperBound == null) {
                return Restrictions.conjunction();
            } else if (lowerBound == null) {
                // Both bounds are inclusive in the fallbacks. For example, [null, 10] gives
                // property <= 10, matching the inclusive BETWEEN 5 AND 10 for [5, 10].
                return Restrictions.le(property, upperBound);
            } else if(upperBound == null) {
                // For example, [5, null] gives property >= 5.
                return Restrictions.ge(property, lowerBound);
            }
            return Restrictions.between(property, lowerBound, upperBound);
        }
        
        if (operator == FilterOperator.ISNULL) {
            return Restrictions.isNull(property);
        }
        
        if (operator == FilterOperator.NOTNULL) {
            return Restrictions.isNotNull(property);
        }
        
        if (operator == FilterOperator.IN) {
            if (value instanceof Object[]) {
                return Restrictions.in(property, (Object[]) value);
            } else if (value instanceof List) {
                return Restrictions.in(property, (List<?>) value);
            }
        } else if (operator == FilterOperator.NOTIN) {
            if (value instanceof Object[]) {
                // NOTIN is the negation of the same IN restriction.
                return Restrictions.not(Restrictions.in(property, (Object[]) value));
            } else if (value instanceof List) {
                return Restrictions.not(Restrictions.in(property, (List<?>) value));
            }
        } else if (operator == FilterOperator.GT) {
            return Restrictions.gt(property, value);
        } else if (operator == FilterOperator.LT) {
            return Restrictions.lt(property, value);
        } 
        
        // Reached by operators without a branch, and by IN or NOTIN when the value is neither an
        // Object[] nor a List, because those branches fall through to here.
        throw new FilterOperatorNotSupported(operator.toString());
    }
}
