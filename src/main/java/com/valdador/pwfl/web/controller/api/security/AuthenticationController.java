/*
 * Manages the browser session for the JSON API. Login hands the credentials and optional domain id
 * to UserAuthorization and returns the user id it gives back. It then stores the caller's address
 * in the session for the filter named below. Logout ends any existing session. The domain list
 * offers a fixed default entry followed by every domain from DomainService.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.web.dto.authentication.DomainDto;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.util.JsonMessage;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/authentication")
public class AuthenticationController {

	private static Logger log = Logger.getLogger(AuthenticationController.class);
	
	@Autowired
	private DomainService domainService;
	
	@Autowired
	private UserAuthorization userAuthorization;
	
	@RequestMapping("logout")
	@ResponseBody
	public JsonMessage logout(HttpServletRequest request) {
		// Passing false returns null instead of creating a session, so logout never opens a
		// session just to close it; the reply is an empty JsonMessage either way.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		return new JsonMessage();
	}
	
	@RequestMapping(value="domains", method = RequestMethod.GET)
	@ResponseBody
	public List<DomainDto> getDomainList() {
		List<Domain> domains = domainService.getDomainList();
		// The fixed entry is always first, so with no stored domains the list holds only this one
		// element.
		DomainDto defaultDomain = new DomainDto("PlusWorkflow");
		List<DomainDto> domainsDto = new ArrayList<DomainDto>();
		domainsDto.add(defaultDomain);
		
		for(Domain domain: domains) {
			domainsDto.add(new DomainDto(domain));
		}
 
		return domainsDto;
	}
	
	@RequestMapping("login")
	@ResponseBody
	public String login(@RequestParam String userName, @RequestParam String password, @RequestParam(required = false) Long domainId, HttpSession session, HttpServletRequest request) {
		// domainId is optional and arrives as null when the request omits it.
		String userId = userAuthorization.authorizeUser(userName, password, domainId, session);
		// the address that signed in, which SessionFixationSecurityFilter compares with each request's
		session.setAttribute("sessionCreatorIP", request.getRemoteAddr());
		// The address is recorded only after authorizeUser returns normally; if it throws, this
		// line is not reached.
		return userId;
	}
	
}
