package com.valdador.pwfl.web.controller.api.administration.user;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

/** Display names of the user settings' values, as the user settings page shows them. */
@Component
public class UserSettingsHelper {

	/**
	 * The name of the start page that the "defaultView" setting names: a fixed page ("task", "archive"...),
	 * or a document class, link or user view by id ("docclass_12", "link_3", "myview_7"). A user view that no
	 * longer exists clears the reference and gives an empty name; an unknown value gives an empty name.
	 */
	public String getDefaultViewName(AtomicReference<String> defaultView) {
		String view = defaultView.get();
		if (StringUtils.isBlank(view)) {
			return "";
		}
		switch (view) {
			case "admin": return MessageHelper.getMessage("Administracja");
			case "operationPanel": return MessageHelper.getMessage("Panel_uzytkownika");
			case "task": return MessageHelper.getMessage("Skrzynka_zadan");
			case "createprocess": return MessageHelper.getMessage("Utworz_proces");
			case "archive": return MessageHelper.getMessage("Archiwum_dokumentow");
			case "docclasses": return MessageHelper.getMessage("Klasy_dokumentow");
			case "links": return MessageHelper.getMessage("Zestawy_dokumentow");
			case "calendar": return MessageHelper.getMessage("Moj_kalendarz");
			case "searchprocess": return MessageHelper.getMessage("Znajdz_proces");
			case "stats": return MessageHelper.getMessage("Statystyki");
			case "myviews": return MessageHelper.getMessage("Moje_widoki");
			default: break;
		}
		String id = StringUtils.substringAfter(view, "_");
		if (view.startsWith("docclass_")) {
			DocClassTable docClass = new DBManagement().getDocClass(id);
			return docClass != null ? docClass.getDocClassName() : "";
		}
		if (view.startsWith("link_") && StringUtils.isNumeric(id)) {
			Link link = ServiceFactory.getLinkService().get(Long.valueOf(id));
			return link != null ? link.getName() : "";
		}
		if (view.startsWith("myview_")) {
			UserSearchViewTable userView = new DBManagement().getUserSearchView(id);
			if (userView == null) {
				defaultView.set("");
				return "";
			}
			return userView.getViewName();
		}
		return "";
	}
}
