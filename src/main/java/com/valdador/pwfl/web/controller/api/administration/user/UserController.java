/*
 * JSON endpoints for finding users. The GET query filters by a case-insensitive prefix, counts all
 * matches and returns one page of them together with that total. The POST endpoint delegates
 * role-based filtering to UserFinder.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/users")
public class UserController {

    @Autowired
    private UserFinder userFinder;

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "query")
    public CountedResult<User> getUsers(@RequestParam(required = false) String query,
            @RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // A blank or missing query adds no restriction, so every user is counted and listed.
        if (StringUtils.isNotBlank(query)) {
            Disjunction or = Restrictions.disjunction();
            // Prefix match on any of the three fields, case-insensitive: "smi" matches a userName,
            // firstName or lastName starting with "Smith".
            or.add(Restrictions.ilike("userName", query, MatchMode.START));
            or.add(Restrictions.ilike("firstName", query, MatchMode.START));
            or.add(Restrictions.ilike("lastName", query, MatchMode.START));
            dc.add(or);
        }
        // The total counts every match regardless of start and limit.
        Long total = userFinder.count(dc);
        // Clearing the projection lets the same criteria return whole User rows after the count.
        dc.setProjection(null);
        // start and limit are passed on as given and may be null.
        List<User> users = userFinder.findByCriteria(dc, start, limit);
        return new CountedResult<User>(total, users);
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST, value = "by/roles")
    public List<User> getUsers(@RequestBody List<RoleFilter> filters) {
        // The request body is a JSON list of RoleFilter objects; matching is done entirely by
        // UserFinder.
        return userFinder.findByRoles(filters);
    }

}
