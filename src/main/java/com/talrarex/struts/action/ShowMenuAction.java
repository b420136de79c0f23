/*
 * Struts action and tiles controller that put two menu lists into request attributes for
 * rendering. Both entry points read the username from the session and build the same lists.
 * "alMenuItems" combines the user's cached tabs with plugin menu entries of the top and
 * header-right sections, and "primaryMenuItems" comes from the primary section alone. Only entries
 * whose condition holds are kept, and each list is sorted by Spring's OrderComparator.
 */
package com.talrarex.struts.action;

import com.talrarex.util.MenuData;
import com.valdador.org.apache.struts.tiles.ComponentContext;
import com.valdador.org.apache.struts.tiles.Controller;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.menuitem.MenuTabCache;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.OrderComparator;

public class ShowMenuAction extends Action implements Controller {
  public static Logger log = Logger.getLogger(ShowMenuAction.class);
	public static final String SYSTEM_MENU_SECTION = "system.menu.top";
	public static final String SYSTEM_MENU_PRIMARY_SECTION = "system.menu.top.primary";
	public static final String SYSTEM_HEADER_RIGHT_SECTION = "system.header.right";
  /**
   * Resolved once when the class is loaded, so the Spring context must be ready before this class
   * is first used.
   */
  private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);

  public ActionForward execute(
                               ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
  {
    String username = (String) request.getSession().getAttribute("username");
    request.setAttribute("alMenuItems", generateMenu(username));
    request.setAttribute("primaryMenuItems", generatePrimaryMenu());
    // Returning null tells Struts to perform no forward.
    return null;
  }
  
  @Override
  public void perform(
    ComponentContext tileContext,
    HttpServletRequest request,
    HttpServletResponse response,
    ServletContext servletContext
  ) throws ServletException, IOException {
    String username = (String) request.getSession().getAttribute("username");
    request.setAttribute("alMenuItems", generateMenu(username));
    request.setAttribute("primaryMenuItems", generatePrimaryMenu());
  }

  public static List<MenuData> generatePrimaryMenu() {
    List<MenuEntry> menuEntries = webFragmentsManager.getMenuEntries(SYSTEM_MENU_PRIMARY_SECTION);
    return generateMenuData(new ArrayList<MenuData>(), menuEntries);
  }

	public static List<MenuData> generateMenu(String username) {
		ArrayList<MenuData> menuItems = new ArrayList<MenuData>();
		// The user's info is looked up in the cached map by username; anonymous users get only
		// their cached tabs, without the system and header entries.
		UserInfo userInfo = SpringContext.getBean(UserInfoCache.class).get().get(username);
		menuItems.addAll(MenuTabCache.get(username));
		List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
		if(!userInfo.isAnonymous()) {
			menuEntries.addAll(webFragmentsManager.getMenuEntries(SYSTEM_MENU_SECTION));
			menuEntries.addAll(webFragmentsManager.getMenuEntries(SYSTEM_HEADER_RIGHT_SECTION));
		}
    return generateMenuData(menuItems, menuEntries);
	}
  /**
   * Appends a MenuData, with a null first argument, for each entry whose condition holds. It then
   * sorts the whole list in place, so items already in the list, such as cached tabs, are
   * interleaved with plugin entries by order.
   */
  private static List<MenuData> generateMenuData(ArrayList<MenuData> menuItems, List<MenuEntry> menuEntries) {
    for(MenuEntry menuEntry: menuEntries) {
      if (menuEntry.meetsCondition()) {
        menuItems.add(new MenuData(null, menuEntry.getLinkPath(), menuEntry.getLabel(), menuEntry.getOrder(), menuEntry.getIconName()));
      }
    }
    // OrderComparator sorts by the order value Spring reads from each item; items without one get
    // the lowest precedence and go last, keeping their relative order.
    OrderComparator.sort(menuItems);
    return menuItems;
  }
}
