/*
 * Restricts what users flagged anonymous in UserInfoCache may request, while every other request
 * passes straight down the chain. For such a user, doFilter takes the request path within the
 * application and finds the first matching WHITELIST entry; the request goes on only if an entry
 * matches, isActionPermitted accepts it and no BLACKLIST entry matches. Anything else gets status
 * 400 and the text "Access Denied " instead of reaching the chain. Both lists share one matcher,
 * where a trailing "*" means a prefix match.
 */
package com.valdador.pwfl.web.filter;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.filter.urllist.UrlListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.UrlPathHelper;

@Slf4j
public class AnonymousUserFilter implements Filter {

    /**
     * Paths an anonymous user may reach; double-brace initialization fills an anonymous ArrayList
     * subclass. Entries ending in "*" match by prefix and others only exactly, so "/" admits only
     * the application root.
     */
    private static final List<UrlListItem> WHITELIST = new ArrayList<UrlListItem>() {{
        add(UrlListItem.basicUrlItem("/UserDashboard.do"));
        add(UrlListItem.basicUrlItem("/CreateProcess.do"));
        add(UrlListItem.basicUrlItem("/ProcesActivity.do"));
        add(UrlListItem.basicUrlItem("/ViewProcessesToStart.do"));
        add(UrlListItem.basicUrlItem("/Login.do"));
        add(UrlListItem.basicUrlItem("/LoginManual.do"));
        add(UrlListItem.basicUrlItem("/Logout.do"));
        add(UrlListItem.basicUrlItem("/ShowGadget.do"));
        add(UrlListItem.basicUrlItem("/ShowUserDefaultView.do"));
        add(UrlListItem.basicUrlItem("/default.do"));
        add(UrlListItem.basicUrlItem("/"));
        add(UrlListItem.basicUrlItem("/com.talrarex.servlet.GetDataChooserContentServlet.customServlet"));
        add(UrlListItem.basicUrlItem("/ShowFile.do"));
        add(UrlListItem.basicUrlItem("/ShowDocumentInformation.do"));
        add(UrlListItem.basicUrlItem("/WorkflowViews.do"));
        add(UrlListItem.basicUrlItem("/AdvanceProcessSearchView.do"));
        add(UrlListItem.basicUrlItem("/SearchAdvanceUserView.do"));
        add(UrlListItem.basicUrlItem("/ShowWorkListAction.do"));
        add(UrlListItem.basicUrlItem("/CUF.ImportDTFromExcel.customServlet"));
        add(UrlListItem.basicUrlItem("/CUF.ExportDTToExcel.customServlet"));
        add(UrlListItem.basicUrlItem("/com.talrarex.servlet.DocumentInformationServlet.customServlet"));
        add(UrlListItem.basicUrlItem("/api/*"));
        add(UrlListItem.basicUrlItem("/plugin/*"));
        add(UrlListItem.basicUrlItem("/style/*"));
        add(UrlListItem.basicUrlItem("/resources/*"));
        add(UrlListItem.basicUrlItem("/scripts/*"));
        add(UrlListItem.basicUrlItem("/ShowDocumentFromArchive.do"));
        add(UrlListItem.basicUrlItem("/documents/showForActivity.do"));
    }};
    private static final List<UrlListItem> BLACKLIST = new ArrayList<UrlListItem>() {{
        add(UrlListItem.basicUrlItem("/api/activities/advanced/my/*"));
    }};

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        // getSession() creates a session when none exists, so a first request simply finds no
        // username and passes through.
        HttpSession session = httpServletRequest.getSession();
        String username = (String) session.getAttribute("username");
        // Only sessions whose username maps to cached user info flagged anonymous are restricted;
        // sessions without a username and ordinary users skip every check below.
        if (username != null && SpringContext
                .getBean(UserInfoCache.class)
                .get()
                .get(username)
                .isAnonymous()) {
            UrlPathHelper pathHelper = new UrlPathHelper();
            // Path without the context path: "/app/api/tasks" under context "/app" gives
            // "/api/tasks", the form the list entries use.
            String requestUrl = pathHelper.getPathWithinApplication(httpServletRequest);
            Optional<UrlListItem> whiteListItem = getWhiteListItem(requestUrl);
            // Whitelist match and the right check must both pass before the blacklist is
            // consulted; unlisted, unpermitted and blacklisted paths all get the same 400
            // response.
            if (whiteListItem.isPresent() && isActionPermitted(whiteListItem.get(), httpServletRequest, username)) {
                if (getBlackListItem(requestUrl).isPresent()) {
                    ((HttpServletResponse) servletResponse).setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    servletResponse.getWriter().write("Access Denied ");
                } else {
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            } else {
                ((HttpServletResponse) servletResponse).setStatus(HttpServletResponse.SC_BAD_REQUEST);
                servletResponse.getWriter().write("Access Denied ");
            }
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @SneakyThrows
    private boolean isActionPermitted(UrlListItem whiteListItem, HttpServletRequest httpServletRequest, String username) {
        if (whiteListItem.getUrl().startsWith("/ShowDocumentFromArchive.do")) {
            String type = httpServletRequest.getParameter("type");
            if ("docclass".equals(type)) {
                String documentClassName = httpServletRequest.getParameter("objectName");
                if (StringUtils.isNotBlank(documentClassName)) {
                    DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
                    // The class is looked up by the objectName parameter, and its id forms the
                    // last node of the right path system, archive, docClasses, custom.
                    DocumentClass documentClass = documentClassService.getDocumentClass(documentClassName);
                    int checkRight = Authorization.checkRight(
                            RightTreeBuilder.builder().system().archive().docClasses().custom(documentClass.getId()).build(),
                            username,
                            false,
                            false
                    );
                    // Only results 0 and 1 count as permitted; any other value denies the request.
                    return checkRight == 0 || checkRight == 1;
                }
            }
        }
        return true;
    }

    private Optional<UrlListItem> getWhiteListItem(String url){
        return getListItem(url, WHITELIST);
    }

    private Optional<UrlListItem> getBlackListItem(String url){
        return getListItem(url, BLACKLIST);
    }

    /**
     * Returns the first entry in list order whose pattern matches, or empty when none does.
     */
    private Optional<UrlListItem> getListItem(String url, List<UrlListItem> list){
        return list.stream()
                .filter(item -> isUrlOnWhitelist(item.getUrl(), url)).findFirst();
    }

    // A trailing "*" matches any URL starting with the preceding part
    private boolean isUrlOnWhitelist(String whitelistUrl, String url) {
        return whitelistUrl.endsWith("*")
                ? url.startsWith(whitelistUrl.substring(0, whitelistUrl.length() - 1))
                : url.equals(whitelistUrl);
    }

    /**
     * Nothing to set up or release: the lists are static and each request creates its own
     * UrlPathHelper.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }
}
