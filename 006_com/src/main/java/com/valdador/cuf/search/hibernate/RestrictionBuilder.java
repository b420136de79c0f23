package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.FilterOperatorNotSupported;

import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class RestrictionBuilder {
	
	public static Criterion buildRestriction( String property, Object value, FilterOperator operator ) {
	  
		if ( operator == FilterOperator.EQ ) {
		  return Restrictions.eq( property, value);
		} else if ( operator == FilterOperator.LIKE ) {
		  return Restrictions.like( property, value);
		} else if ( operator == FilterOperator.NOTEQ ) {
		  return Restrictions.ne( property, value);
		} else if ( operator == FilterOperator.BETWEEN ) {
		  Object v1 = null;
		  Object v2 = null;
		  if (value instanceof Object[]) {
			  Object[] val = (Object[])value;
			  v1 = val[0];
			  v2 = val[1];
		  } else if (value instanceof List<?>) {
			  List<?> val = (List<?>)value;
			  v1 = val.get(0);
			  v2 = val.get(1);
		  }
		  if (v1 == null && v2 == null) {
			  return Restrictions.conjunction();
		  } else if (v1 == null) {
			  return Restrictions.le(property, v2);
		  } else if (v2 == null) {
			  return Restrictions.ge(property, v1);
		  } else {
			  return Restrictions.between(property, v1, v2);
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
