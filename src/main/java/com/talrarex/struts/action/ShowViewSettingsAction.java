/*
 * Edits and displays a user's view preferences (language, page size, template, notifications,
 * e-mails and default start view) stored through UserSettingsService. With a "change" parameter,
 * the form values are saved, a blank default view becomes "task" and the session locale is
 * switched. The settings are then read back from the service on every call and copied into the
 * form along with a display name for the default view. That name comes from an I18N key for fixed
 * views, from the database for document class, link and saved-search views, or from a plugin
 * module label.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.LinkTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.UserViewConfForm;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.DefaultView;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;

/**
 * 
 * klasa obsługująca możliwość edycji widoku (domyślnego widoku) dla użytkownika
 *
 */
public class ShowViewSettingsAction extends Action 
{
	public static Logger log = Logger.getLogger(ShowViewSettingsAction.class);
    /**
     * Both services are resolved once in the constructor. settingsService handles both the save
     * and the read-back.
     */
    private UserSettingsService settingsService;
    private ModuleAccessor moduleAccessor;

    public ShowViewSettingsAction() {
    	settingsService = ServiceFactory.getUserSettingsService();
    	moduleAccessor = SpringContext.getBean(ModuleAccessor.class);
	}

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
    {
        org.apache.struts.action.ActionForward oResult = null;
        I18N oMessage = new I18N(request);

        HttpSession session = request.getSession(false);

        if (!(session == null || session.getAttribute("username") == null))
        {
            String userName = (String) session.getAttribute("username");
            String sChange = request.getParameter("change");

            // The mapping must supply a UserViewConfForm, or this cast fails.
            UserViewConfForm userViewConfForm = (UserViewConfForm) form;

            DBManagement dbm = new DBManagement();
            // Any non-null "change" value, including an empty one, triggers a save.
            if (sChange != null)
            {
                Map<String, String> settings = new HashMap<String, String>();
                settings.put(UserSetting.LANGUAGE.getName(), userViewConfForm.getLanguage());
                settings.put(UserSetting.PAGE_SIZE.getName(), userViewConfForm.getPageSize());
                settings.put(UserSetting.TEMPlATE.getName(), userViewConfForm.getTemplate());
                settings.put(UserSetting.NOTIFICATIONS.getName(), userViewConfForm.getNotifs());
                settings.put(UserSetting.EMAILS.getName(), userViewConfForm.getEmails());
                String defaultView = userViewConfForm.getDefaultView();
                // A blank choice is stored as "task", the value ShowUserDefaultViewAction maps to
                // the work list.
                if (StringUtils.isBlank(defaultView)) {
                	defaultView = "task";
                }
                settings.put(UserSetting.DEFAULT_VIEW.getName(), defaultView);

                // All six preference keys are written in one call.
                settingsService.setUserSetting(userName, settings);
                
                //change locale in session
                AbstractI18N.setSessionLocale(session, userViewConfForm.getLanguage());
            }
            // Read after any save, so the form shows what the service actually holds and not only
            // what was submitted.
            Map<String, String> settings = settingsService.getSettings(userName);

            String language = settings.get(UserSetting.LANGUAGE.getName());
            String pageSize = settings.get(UserSetting.PAGE_SIZE.getName());
            String template = settings.get(UserSetting.TEMPlATE.getName());
            String notifs = settings.get(UserSetting.NOTIFICATIONS.getName());
            String emails = settings.get(UserSetting.EMAILS.getName());
            String defaultView = settings.get(UserSetting.DEFAULT_VIEW.getName());
            // Stays "" when the default view is blank, unknown or cannot be resolved.
            String defaultViewName = "";

            if (StringUtils.isNotBlank(defaultView))
            {
            	if (defaultView.compareTo("admin") == 0)
                {
                    defaultViewName = oMessage.getString("Administracja");
                }
                else if (defaultView.compareTo("operationPanel") == 0)
                {
                    defaultViewName = oMessage.getString("Panel_uzytkownika");
                }
                else if (defaultView.compareTo("task") == 0)
                {
                    defaultViewName = oMessage.getString("Skrzynka_zadan");
                }
                else if (defaultView.compareTo("createprocess") == 0)
                {
                    defaultViewName = oMessage.getString("Utworz_proces");
                }
                else if (defaultView.compareTo("archive") == 0)
                {
                    defaultViewName = oMessage.getString("Archiwum_dokumentow");
                }
                else if (defaultView.compareTo("docclasses") == 0)
                {
                    defaultViewName = oMessage.getString("Klasy_dokumentow");
                }
                else if (defaultView.startsWith("docclass_"))
                {
                    String[] sId = defaultView.split("_");

                    if (sId.length > 1)
                    {
                        // For "docclass_7", class "7" is loaded and its name is shown; "docclass_"
                        // alone leaves the name empty.
                        DocClassTable docclass = DBManagement.getDocClass(sId[1]);
                        defaultViewName = docclass.getDocClassName();
                    }
                }
                else if (defaultView.compareTo("links") == 0)
                {
                    defaultViewName = oMessage.getString("Zestawy_dokumentow");
                }
                else if (defaultView.startsWith("link_"))
                {
                    String[] sId = defaultView.split("_");

                    if (sId.length > 1)
                    {
                        // For "link_3", link "3" is loaded from the database and its name is
                        // shown.
                        LinkTable link = dbm.getLink(sId[1]);
                        defaultViewName = link.getLinkName();
                    }
                }
                else if (defaultView.compareTo("calendar") == 0)
                {
                    defaultViewName = oMessage.getString("Moj_kalendarz");
                }
                else if (defaultView.compareTo("searchprocess") == 0)
                {
                    defaultViewName = oMessage.getString("Znajdz_proces");
                }
                else if (defaultView.compareTo("stats") == 0)
                {
                    defaultViewName = oMessage.getString("Statystyki");
                }
                else if (defaultView.compareTo("myviews") == 0)
                {
                    // ShowUserDefaultViewAction has no branch for "myviews", so when starting the
                    // application such a value reaches its plugin module lookup.
                    defaultViewName = oMessage.getString("Moje_widoki");
                }
                else if (defaultView.startsWith("myview_"))
                {
                    String[] sId = defaultView.split("_");

                    if (sId.length > 1)
                    {
                        UserSearchViewTable userView = dbm.getUserSearchView(sId[1]);
                        if (userView != null)
                        {
                            defaultViewName = userView.getViewName();
                        }
                        else
                        {
                            // If the saved view no longer exists, the form's default view is
                            // cleared as well. Only the form changes here; the stored setting is
                            // left as it is.
                            defaultView = "";
                            defaultViewName = "";
                        }
                    }
                } else if (StringUtils.isNotEmpty(defaultView)) {
                	// Any other value is treated as a plugin module id, and the module's label is
                	// shown if one is found.
                	Module<DefaultView> module = moduleAccessor.getModule(defaultView, DefaultView.class);
                	if (module != null) {
                		defaultViewName = module.getObject().getLabel();
                	}
                }
            }
            
            // A setting never stored comes back as null and is copied to the form unchanged.
            userViewConfForm.setEmails(emails);
            userViewConfForm.setNotifs(notifs);
            userViewConfForm.setLanguage(language);
            userViewConfForm.setPageSize(pageSize);
            userViewConfForm.setTemplate(template);
            userViewConfForm.setDefaultView(defaultView);
            userViewConfForm.setDefaultViewName(defaultViewName);

            if (sChange != null)
            {
                request.setAttribute("message", oMessage.getString("Ustawienia_uzytkownika_zostaly_zmienione"));
                request.setAttribute("messageType", "success");
                request.setAttribute("auditSuccess", true);
                // After a save, a success message page is shown instead of the settings form.
                oResult = mapping.findForward("showMessage");
            }
            else
            {
                // The Shark property "SupportedLanguages" defaults to "pl;en". It is read only
                // when the settings form is displayed.
                String supportedLangs = Shark.getInstance().getProperties().getProperty("SupportedLanguages", "pl;en");
                
                request.setAttribute("supportedLangs", supportedLangs);
                oResult = mapping.findForward("showUserViewConf");
            }
        }
        else
        {
            // Requests without a logged-in user go to "disconnect", unlike the other actions,
            // which use "welcome".
            oResult = mapping.findForward("disconnect");
        }
        return oResult;
    }
}
