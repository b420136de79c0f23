/*
 * Guards each request to the web application. CORS preflights and paths on the exclude list pass
 * untouched; any other request needs a "username" attribute in the HTTP session, except anonymous
 * calls under the archive SOAP path. Anonymous XHR and /api calls get 401, and other anonymous
 * requests are forwarded to /Login.do with their original URL. When the license blocks everything,
 * non-admin users are forwarded to /Logout.do, and admin is forwarded to /License.do unless the
 * path is on the license list. Signed-in requests run inside a UserContext built from the cached
 * user info, and matchesPath does the matching for every list.
 */
package com.talrarex.filter;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.license.LicenseAccessor;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.web.util.UrlPathHelper;

/**
 * Servlet filter that lets a request through only when the session carries a "username" attribute,
 * apart from CORS preflights, excluded paths and the archive SOAP service. While the license blocks
 * everything, only "admin" gets further, and then only to license and login pages.
 */
public class ActiveSessionFilter implements Filter{

	private static Logger log = Logger.getLogger(ActiveSessionFilter.class);
	/**
	 * Static and shared by every instance of the filter. init appends to this array, so each init
	 * call adds the file URLs and the init-parameter entries again. Each entry matches its exact
	 * path or any path below it.
	 */
	private static String[] excludes = {"/com.talrarex.servlet.authorization.GetDomainListServlet.customServlet",
			"/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet", 
			"/api/authentication/login",
			"/api/authentication/logout",
			"/api/authentication/domains",
			"/sso/login",
			"/sso/perform",
			"/api/init/database/embedded",
			"/api/init/database/standalone",
			"/api/translation/bundle/cached/plusworkflow"
	};

	/**
	 * Only consulted for the admin user while the license blocks everything, and only after the
	 * session check has passed.
	 */
	private static String[] licenseExcludes = {
		"/License.do",
		"/com.valdador.pwfl.servlet.LicenseLoad.customServlet",
		"/com.valdador.pwfl.servlet.LicensePreview.customServlet",
		"/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet",
		"/Login.do",
		"/LoginManual.do",
		"/Logout.do",
		"/com.talrarex.struts.action.LogoutAction"
	};

	/**
	 * The SOAP service that checks each call's login itself (ArchiveRestrictionHandler): it needs no
	 * signed-in session, but the license check below stays in force for it.
	 */
	private static final String ARCHIVE_SERVICES = "/services/ArchiveServices";

	/**
	 * getPathWithinApplication strips the context path, so the lists hold paths relative to the
	 * application, e.g. "/Login.do".
	 */
	private UrlPathHelper pathHelper = new UrlPathHelper();

	@Override
	public void init(FilterConfig config) throws ServletException {
		// An unset property counts as true, and so does "TRUE". Any other value puts the
		// file-display URLs on the exclude list, so they need no login.
		String sAuthorizeUser = Shark.getInstance().getProperties().getProperty(
				"AuthorizeUserForFile");
		boolean authorizeUserForFile = sAuthorizeUser == null || sAuthorizeUser.equalsIgnoreCase("true");
		if(!authorizeUserForFile){
			String[] fileUrls = {"/Goto.do",
	        		                                             		"/ShowDocumentFromArchive.do",
	        		                                             		"/com.talrarex.servlet.ShowFileServlet.customServlet",
	        		                                             		"/ShowFile.do",
	        		                                             		"/com.talrarex.servlet.DocumentInformationServlet.customServlet"};
			excludes = (String[])ArrayUtils.addAll(excludes, fileUrls);
			}
		String excludesParam = config.getInitParameter("excludes");
		if (excludesParam!=null) {
			// Each comma-separated entry is appended verbatim without trimming, so spaces around a
			// comma become part of that entry.
			String[] urls = excludesParam.split(",");
			excludes = (String[])ArrayUtils.addAll(excludes, urls);
		}
	} 

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
	throws IOException, ServletException {
		HttpServletRequest req = ((HttpServletRequest) servletRequest);
		log.debug("method: "+ req.getMethod());
		// Preflight requests pass before any session is created or checked.
		if(req.getMethod().equals("OPTIONS")){
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		log.debug(req.getParameter("typ"));

		HttpServletResponse resp = (HttpServletResponse) servletResponse;
		// getSession() creates a session when none exists, so excluded and anonymous requests get
		// one too.
		HttpSession session = req.getSession();

		log.debug("sessionId: " + session.getId());


		String requestUrl = pathHelper.getPathWithinApplication(req);
		
		log.debug("Wywołano request: " + requestUrl);
		if(isExcluded(requestUrl)) {
			log.info("Url żądania znajduje się na liście adresów wykluczonych.");
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		String username = (String)session.getAttribute( "username" );
		log.debug("Zalogowany użytkownik: " + username);

		// Only an anonymous request gets this flag. A signed-in user calling the archive service
		// takes the normal path below, with a UserContext.
		boolean soapCall = StringUtils.isEmpty( username ) && matchesPath(requestUrl, ARCHIVE_SERVICES);
		if( StringUtils.isEmpty( username ) && !soapCall ){
			log.info("Użytkownik w sesji: " + session.getId() + " nie jest zalogowany!");
			
			log.debug(req.getServletPath());
			// A redirect to a login page is useless to XHR, so XHR and any servlet path containing
			// "/api" get 401 with a plain-text body. The chain is not called.
			if(isXHR(req) || req.getServletPath().contains("/api") ) {
				// Jesli zadanie wykonywane za pomcoa XHR, to nie mozna przekierowac uzytkownika -
				// nalezy ustawic status 401
				log.debug("Żądanie wywołane przy pomocy XHR. Zwracam kod 401.");
				resp.setStatus(401);
				resp.getWriter().write("User is not logged in!");
			} else {
				// The path plus the query rebuilt from the parameters is kept as the request
				// attribute "redirectUrl" for the login page, e.g. /Goto.do with id=5 gives
				// "/Goto.do?id=5".
				Map<String, String[]> parameterMap = req.getParameterMap();
			    requestUrl += getUrlFromParameterMap(parameterMap);
			    req.setAttribute("redirectUrl", requestUrl);
			    req.getRequestDispatcher("/Login.do").forward(servletRequest, servletResponse);
			}

		} else {
			if (LicenseAccessor.getInstance().isAllBlocked()) {
				// Anonymous archive SOAP calls have a null username here, so they are forwarded to
				// logout as well while everything is blocked.
				if(!"admin".equals(username)) {
					// Absolute, so that a request below a folder (/services/ArchiveServices) is
					// logged out too and does not land on another servlet of that folder.
					req.getRequestDispatcher("/Logout.do").forward(servletRequest, servletResponse);
					return;
				} else if (!isLicenseExcluded(requestUrl)) {
					req.getRequestDispatcher("/License.do").forward(servletRequest, servletResponse);
					return;
				}
			}
			// Anonymous SOAP calls skip the UserContext because there is no user to look up.
			if (soapCall) {
				chain.doFilter(servletRequest, servletResponse);
				return;
			}
			// The finally block deactivates the context even when the chain throws, so the thread
			// does not carry this user into its next request.
			UserContext.activate(UserInfoCache.get().get(username));
			try {
				chain.doFilter(servletRequest, servletResponse);
			} finally {
				UserContext.deactivate();
			}
		}
	}
	
	/**
	 * Builds "?name=value&..." and keeps only the first value of each parameter. The last
	 * character is cut: for {id=[5]} "?id=5&" becomes "?id=5", and an empty map yields "" instead
	 * of "?".
	 */
	private String getUrlFromParameterMap(Map<String, String[]> parameterMap) { 
		log.debug("Zamieniam mape parametrow na ciąg znaków");
		Iterator<Entry<String, String[]>> iterator = parameterMap.entrySet().iterator();
	    StringBuilder sb = new StringBuilder("?");
	    while (iterator.hasNext()) {
	      @SuppressWarnings("rawtypes")
		Map.Entry parameter = (Map.Entry) iterator.next();
	      String parameterName = (String) parameter.getKey();
	      String[] parametervalue = (String[]) parameter.getValue();
	      sb.append(parameterName).append("=").append(parametervalue[0].toString()).append("&");
	    }
	    String test = sb.substring(0,sb.length() -1);
	    log.debug("Zamieniono: " + test);
		return test;
	}


	private boolean isXHR(HttpServletRequest request) {

		String header = request.getHeader("X-Requested-With");
		if (header != null && "XMLHttpRequest".equals(header))
		{
			return true;
		}
		return false;
	}

	@Override
	public void destroy() {
	}
	
	private boolean isExcluded(String path) {
		for(String exclude:excludes) {
			if(matchesPath(path, exclude)) return true;
		}
		return false;
	}
	
	private boolean isLicenseExcluded(String path) {
		for(String exclude:licenseExcludes) {
			if(matchesPath(path, exclude)) return true;
		}
		return false;
	}

	/**
	 * First the path is normalized by cleanPath, e.g. "/a/../sso/login" becomes "/sso/login". It
	 * then matches when it equals the entry or starts with the entry plus "/": for "/sso/login",
	 * "/sso/login/x" matches but "/sso/loginX" does not.
	 */
	private static boolean matchesPath(String path, String exclude) {
		String normalized = org.springframework.util.StringUtils.cleanPath(path);
		if (normalized.equals(exclude)) return true;
		String prefix = exclude.endsWith("/") ? exclude : exclude + "/";
		return normalized.startsWith(prefix);
	}
}
