package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;

/**
 * Akcja odpowiedzialna za logowanie użytkownika oraz proces autoryzacji w
 * systemie.
 * <p>
 * Dla niezalogowanych użytkowników akcja ustawia wymagane wartości w obiekcie {@link HttpServletRequest} i przekierowuje do
 * strony logowania.
 */
public class LoginAction extends Action {
    private static final Logger log = Logger.getLogger(LoginAction.class);

    private static final String LOGIN_URL = "/Login.do";
    private static final String LOGIN_MANUAL_URL = "/LoginManual.do";
    private static final String LOGOUT_URL = "/Logout.do";

    /**
     * URL przekierowania po zalogowaniu. Ustawiany w przypadku, gdy {@link LoginAction} został wywołany
     * bez parametru określającego adres do przekierowania. Domyślna wartość - "/ShowUserDefaultView.do".
     */
    private static final String DEFAULT_LOGIN_REDIRECT = "/ShowUserDefaultView.do";

    /**
     * Zbiór lokalizacji, które nie powinny być traktowane jako poprawny adres przekierowania.
     */
    private static final String[] excludedUrls = { LOGIN_URL, LOGIN_MANUAL_URL, LOGOUT_URL };

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        log.trace("******************** LoginAction ********************");

        // The request attribute takes priority over the parameter of the same name;
        // getValidRedirectUrl decides between them.
        String originalRedirectUrl = (String) request.getAttribute("redirectUrl");
        String originalRedirectUrlParam = request.getParameter("redirectUrl");
        String redirectUrl = getValidRedirectUrl(originalRedirectUrl, originalRedirectUrlParam);

        // isAuthenticated uses getSession(), which creates a session if none exists. An already
        // logged-in user gets a client-side redirect to the chosen URL.
        if (isAuthenticated(request)) {
            log.info(String.format("Użytkownik jest zalogowany. Następuje przekierowanie do strony: %s", redirectUrl));
            request.setAttribute("auditSuccess", true);
            return new ActionForward(redirectUrl, true);
        }
        log.debug("Ustawiony adres przekierowania po zalogowaniu: " + redirectUrl);
        // Passed to the login page so it can send the user on after a successful login.
        request.setAttribute("redirectUrl", redirectUrl);

        // The property defaults to "false"; only "true", in any letter case, turns auto-login on.
        boolean autoLogin = Boolean.valueOf(Shark.getInstance().getProperties().getProperty("AutoLogin", "false"));

        // w przypadku wywołania akcji "/LoginManual.do" zawsze wyłączamy autologowanie
        boolean isLoginManual = originalRedirectUrl != null
                && originalRedirectUrl.toUpperCase().contains(LOGIN_MANUAL_URL.toUpperCase());

        if (autoLogin && !isLoginManual) {
            log.info("Użytkownk ma włączone logowanie automatyczne. Po przekierowaniu nastąpi próba zalogowania automatycznego.");
            request.setAttribute("autoLogin", true);
        } else {
            log.info(
                    "Użytkownk ma wyłączone logowanie automatyczne lub wywołano akcję \"LoginManual.do\". Przeprowadzone zostanie logowanie manualne.");
            request.setAttribute("autoLogin", false);
            // Tells the login page whether auto-login is configured even while it is not being
            // used.
            request.setAttribute("showAutoLogin", autoLogin);
        }

        // dane do logowania standardowego
        DBManagement dbm = new DBManagement(request);
        ArrayList<DomainTable> alDomains = dbm.GetAllDomains(); // lista dziedzin
        HashMap<String, String> hmDomain = new HashMap<String, String>();
        ArrayList<DomainTable> alNewDomain = new ArrayList<DomainTable>();

        // "FALSE" when the domain list is null or empty.
        if ((alDomains == null) || (alDomains.size() == 0)) {
            request.setAttribute("setDomain", "FALSE"); // brak dziedzin
        } else {
            request.setAttribute("setDomain", "TRUE");
        }
        // Removes duplicate domain names, keeping the first occurrence and the original order.
        // Example: A, B, A gives A, B.
        if (alDomains != null) {
            for (int i = 0; i < alDomains.size(); i++) {
                DomainTable domain = alDomains.get(i);
                if (!hmDomain.containsKey(domain.getDomainName())) {
                    alNewDomain.add(domain);
                    hmDomain.put(domain.getDomainName(), "true");
                }
            }
        }
        request.setAttribute("alDomains", alNewDomain);
        return mapping.findForward("login");
    }

    /**
     * Sprawdza czy użytkownik jest zalogowany.
     *
     * @return prawda/fałsz czy użytkownik jest zalogowany
     */
    private boolean isAuthenticated(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String username = (String) session.getAttribute("username");
        return !StringUtils.isEmpty(username);
    }

    /**
     * Wybiera najodpowiedniejszy URL do przekierowania na podstawie wartości, które zostały przekazane do akcji
     * logowania.
     * <p>
     * Kolejność preferowanych przekierowań:
     * <ul>
     * <li>istniejący <code>redirectUrl</code></li>
     * <li><code>redirectUrlParam</code> (jeśli {@code redirectUrl} jest pusty lub należy do
     * {@link #excludedUrls})</li>
     * <li>{@link #DEFAULT_LOGIN_REDIRECT}</li>
     * </ul>
     *
     * @return najodpowiedniejszy URL do przekierowania
     */
    private String getValidRedirectUrl(String redirectUrl, String redirectUrlParam) {
        // Only the parameter goes through isLocalPath. The attribute is returned as it is unless
        // it contains an excluded path.
        if (redirectUrl == null) {
            if (redirectUrlParam != null && isLocalPath(redirectUrlParam)) {
                return redirectUrlParam;
            } else {
                return DEFAULT_LOGIN_REDIRECT;
            }
        } else {
            for (String excluded : excludedUrls) {
                // A case-insensitive substring test, so "/app/login.do?x=1" also counts as
                // excluded.
                if (redirectUrl.toUpperCase().contains(excluded.toUpperCase())) {
                    if (redirectUrlParam != null && isLocalPath(redirectUrlParam)) {
                        return redirectUrlParam;
                    } else {
                        return DEFAULT_LOGIN_REDIRECT;
                    }
                }
            }
            return redirectUrl;
        }
    }

    private boolean isLocalPath(String url) {
        // Accepts only paths on this host: "/Task.do" passes, while "//host" and "/\host" are
        // rejected because browsers read them as links to another host.
        return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
    }

}
