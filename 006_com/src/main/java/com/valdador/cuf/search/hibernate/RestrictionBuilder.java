/*
 * Turns a property name, a value and a FilterOperator into a Hibernate Criterion through one
 * static method, so callers can build query restrictions from generic filter definitions.
 */
package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.FilterOperatorNotSupported;

import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class RestrictionBuilder {
	
	/**
	 * Operators are compared by identity in a chain of branches. An operator with no branch falls
	 * through to the FilterOperatorNotSupported at the end. So does IN or NOTIN when the value is
	 * neither an Object[] nor a List.
	 */
	public static Criterion buildRestriction( String property, Object value, FilterOperator operator ) {
	  
		if ( operator == FilterOperator.EQ ) {
		  return Restrictions.eq( property, value);
		} else if ( operator == FilterOperator.LIKE ) {
		  return Restrictions.like( property, value);
		} else if ( operator == FilterOperator.NOTEQ ) {
		  return Restrictions.ne( property, value);
		} else if ( operator == FilterOperator.BETWEEN ) {
		  Object lowerBound = null;
		  Object upperBound = null;
		  // The bounds come from a two-element array or list, with index 0 as the lower bound and
		  // 1 as the upper. Any other value leaves both bounds null.
		  if (value instanceof Object[]) {
			  Object[] val = (Object[])value;
			  lowerBound = val[0];
			  upperBound = val[1];
		  } else if (value instanceof List<?>) {
			  List<?> val = (List<?>)value;
			  lowerBound = val.get(0);
			  upperBound = val.get(1);
		  }
		  // A null bound leaves the range open on that side. For example, [null, 10] gives
		  // property <= 10 and [5, null] gives property >= 5. When both are null, an empty
		  // conjunction is returned, which adds no condition.
		  if (lowerBound == null && upperBound == null) {
			  return Restrictions.conjunction();
		  } else if (lowerBound == null) {
			  return Restrictions.le(property, upperBound);
		  } else if (upperBound == null) {
			  return Restrictions.ge(property, lowerBound);
		  } else {
			  return Restrictions.between(property, lowerBound, upperBound);
		  }
		} else if ( operator == FilterOperator.ISNULL ) {
		  return Restrictions.isNull( property);
		} else if ( operator == FilterOperator.NOTNULL ) {
		  return Restrictions.isNotNull( property);
		} else if ( operator == FilterOperator.IN ) {
		  if (value instanceof Object[]) {
			  return Restrictions.in( property, (Object[])value); 
		  } else if (value instanceof List<?>){
			  return Restrictions.in( property, (List<?>)value);
		  }
		} else if ( operator == FilterOperator.NOTIN ) {
			  if (value instanceof Object[]) {
				  return Restrictions.not( Restrictions.in( property, (Object[])value)); 
			  } else if (value instanceof List<?>){
				  return Restrictions.not( Restrictions.in( property, (List<?>)value)); 
			  }
		} else if ( operator == FilterOperator.GT ) {
		  return Restrictions.gt( property, value);
		} else if ( operator == FilterOperator.LT ) {
		  return Restrictions.lt( property, value );
		}
		throw new FilterOperatorNotSupported(operator.toString());
	}
}
