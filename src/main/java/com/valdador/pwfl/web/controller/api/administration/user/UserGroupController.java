/*
 * Exposes a paged lookup of user groups filtered by a case-insensitive name prefix, returning the
 * total match count together with the requested page.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/groups")
public class UserGroupController {

	@Autowired 
	private UserGroupFinder groupFinder;
	
	@ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "query")
	public CountedResult<UserGroup> getUserGroup(@RequestParam(required=false) String query
			,@RequestParam(required=false) Integer start
			,@RequestParam(required=false) Integer limit
			){
		DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
		if(StringUtils.isNotBlank(query)){
			dc.add(Restrictions.ilike("name", query, MatchMode.START));
		}
		// One criteria object serves both the count and the page query, and clearing its
		// projection after counting makes the page query return UserGroup rows. For example, the
		// query "adm" matches names starting with "Adm" or "adm", while a blank query counts and
		// pages all groups. start and limit may be null and are passed through unchanged.
		Long total = groupFinder.count(dc);
		dc.setProjection(null);
		List<UserGroup> groups = groupFinder.findByCriteria(dc, start, limit);
		return new CountedResult<UserGroup>(total,groups);
	}
}
