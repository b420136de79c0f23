/*
 * Servlet filter that lets a request through only when the session holds a non-empty username,
 * except for OPTIONS requests and paths on an exclusion list. init extends the static exclusion
 * list from the AuthorizeUserForFile engine property and the filter's comma-separated excludes
 * parameter, and doFilter checks that list before reading the session user. Unauthenticated
 * browser requests are forwarded to /Login.do with the original URL, while XHR and /api calls get
 * a 401. When the license blocks everything, only admin proceeds, and only to license-related
 * paths.
 */
package com.talrarex.filter;

import com.valdador.pwfl.license.LicenseAccessor;

import java.io.IOException;
import java.util.Map;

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

public class ActiveSessionFilter implements Filter {
	private static Logger log = Logger.getLogger(ActiveSessionFilter.class);
	/**
	 * Static and extended by init, so every filter instance appends to and reads the same array.
	 */
	private static String[] excludes = new String[] { 
		"/com.talrarex.servlet.authorization.GetDomainListServlet.customServlet",
		"/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet", 
		"/AutoLogin.customServlet",
		"/api/authentication/login",
		"/api/authentication/logout",
		"/api/authentication/domains"
	};
	
	/**
	 * Paths admin may still reach while the license blocks all use. They are matched by the same
	 * rules as excludes.
	 */
	private static String[] licenseExcludes = new String[] {
		"/License.do",
		"/com.valdador.pwfl.servlet.LicenseLoad.customServlet", 
		"/com.valdador.pwfl.servlet.LicensePreview.customServlet",
		"/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet", 
		"/Login.do", 
		"/LoginManual.do",
		"/Logout.do", 
		"/com.talrarex.struts.action.LogoutAction"
	};
	
	private UrlPathHelper pathHelper = new UrlPathHelper();

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		String sAuthorizeUser = Shark.getInstance().getProperties().getProperty("AuthorizeUserForFile");
		// A missing property or any case of "true" keeps file URLs behind login. Any other value,
		// such as false, exempts the five file paths below.
		boolean authorizeUserForFile = (sAuthorizeUser == null || sAuthorizeUser.equalsIgnoreCase("true"));
		
		if (!authorizeUserForFile) {
			String[] fileUrls = new String[] { 
				"/Goto.do",
				"/ShowDocumentFromArchive.do", 
				"/com.talrarex.servlet.ShowFileServlet.customServlet", 
				"/ShowFile.do", 
				"/com.talrarex.servlet.DocumentInformationServlet.customServlet" 
			};
			excludes = (String[]) ArrayUtils.addAll(excludes, fileUrls);
		}
		
		String excludesParam = config.getInitParameter("excludes");
		if (excludesParam != null) {
			// Entries are split on commas without trimming, so "/a, /b" yields " /b", which can
			// never match a path.
			String[] urls = excludesParam.split(",");
			excludes = (String[]) ArrayUtils.addAll(excludes, urls);
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) servletRequest;
		log.debug("method: " + req.getMethod());
		// omijamy żądanie typu OPTIONS
		if(req.getMethod().equals("OPTIONS")){
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
		log.debug(req.getParameter("typ"));
		HttpServletResponse resp = (HttpServletResponse) servletResponse;
		HttpSession session = req.getSession();
		log.debug("sessionId: " + session.getId());
		String requestUrl = pathHelper.getPathWithinApplication(req);

		log.debug("Wywołano request: " + requestUrl);

		if (isExcluded(requestUrl)) {
			log.info("Url żądania znajduje się na liście adresów wykluczonych.");
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
		String username = (String) session.getAttribute("username");
		log.debug("Zalogowany użytkownik: " + username);
		if (StringUtils.isEmpty(username)) {
			log.info("Użytkownik w sesji: " + session.getId() + " nie jest zalogowany!");
			log.debug(req.getServletPath());
			// XHR is detected by its header and API calls by servlet path. Both get a status code
			// instead of a login page.
			if ((!isXHR(req))&&(!req.getServletPath().contains("/api"))) {
				Map<String, String[]> parameterMap = req.getParameterMap();
				// The query is rebuilt from the parameter map, so form fields posted in the
				// request body also end up in redirectUrl.
				requestUrl += getUrlFromParameterMap(parameterMap);
				
				req.setAttribute("redirectUrl", requestUrl);
				req.getRequestDispatcher("/Login.do").forward(servletRequest, servletResponse);
			} else {
				log.debug("Żądanie wywołane przy pomocy XHR. Zwracam kod 401.");
				resp.setStatus(401);
				resp.getWriter().write("User is not logged in!");
			}
		} else {
			if (LicenseAccessor.getInstance().isAllBlocked()) {
				// While the license blocks all use, every user other than admin is forwarded to
				// Logout.do.
				if (!username.equals("admin")) {
					req.getRequestDispatcher("Logout.do").forward(servletRequest, servletResponse);
					return;
				}
				if (!isLicenseExcluded(requestUrl)) {
					req.getRequestDispatcher("License.do").forward(servletRequest, servletResponse);
					return;
				}
			}
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	private String getUrlFromParameterMap(Map<String, String[]> parameterMap) {
		log.debug("Zamieniam mape parametrow na ciąg znaków");
		StringBuilder sb = new StringBuilder("?");
		for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
			String parameterName = parameter.getKey();
			String[] parametervalue = parameter.getValue();
			// Only the first value of each parameter is kept, so {a=[1,2], b=[x]} gives ?a=1&b=x.
			// The trailing character is then cut, so an empty map yields an empty string.
			sb.append(parameterName).append("=").append(parametervalue[0].toString()).append("&");
		}
		String returnUrl = sb.substring(0, sb.length() - 1);
		log.debug("Zamieniono: "+returnUrl);
		return returnUrl;
	}

	private boolean isXHR(HttpServletRequest request) {
		String header = request.getHeader("X-Requested-With");
		if (header != null) {
			if ("XMLHttpRequest".equals(header)) {
				return true;
			}
		}
		return false;
	}

	private boolean isExcluded(String path) {
		for (String exclude : excludes) {
			if (matchesPath(path, exclude)) {
				return true;
			}
		}
		return false;

	}

	private boolean matchesPath(String path, String exclude) {
		if (path.equals(exclude)) {
			return true;
		}
		// Besides exact equality, a path matches when it lies below the exclude as a directory:
		// /License.do/x matches /License.do, but /License.dox does not. Any . or .. segment, as in
		// /api/authentication/login/../x, rejects the match.
		String prefix = exclude.endsWith("/") ? exclude : exclude + "/";
		if (!path.startsWith(prefix)) {
			return false;
		}
		for (String segment : path.split("/")) {
			if ("..".equals(segment) || ".".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	private boolean isLicenseExcluded(String path) {
		for (String exclude : licenseExcludes) {
			if (matchesPath(path, exclude)) {
				return true;
			}
		}
		return false;
	}
}
