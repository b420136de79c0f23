package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.user.User;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

/**
 * Builds the criteria of a user search: a user matches when its login contains the query, or its first name
 * contains the first-name query, or its last name contains the last-name query (case ignored; texts left
 * empty take no part). With every text empty, every user matches.
 */
@Component
public class UserCriteriaHelper {

    public DetachedCriteria createQueryCriteria(String query, String firstNameQuery, String lastNameQuery) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        Disjunction any = Restrictions.disjunction();
        boolean restricted = false;
        if (StringUtils.isNotBlank(query)) {
            any.add(Restrictions.ilike("userName", query.trim(), MatchMode.ANYWHERE));
            restricted = true;
        }
        if (StringUtils.isNotBlank(firstNameQuery)) {
            any.add(Restrictions.ilike("firstName", firstNameQuery.trim(), MatchMode.ANYWHERE));
            restricted = true;
        }
        if (StringUtils.isNotBlank(lastNameQuery)) {
            any.add(Restrictions.ilike("lastName", lastNameQuery.trim(), MatchMode.ANYWHERE));
            restricted = true;
        }
        if (restricted) {
            criteria.add(any);
        }
        return criteria;
    }
}
