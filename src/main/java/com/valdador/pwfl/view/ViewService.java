package com.valdador.pwfl.view;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

/** The users' search views (pm_usersearchviews, through DBManagement). */
@Service
public class ViewService {

	public ViewDto getView(Long viewId) throws ViewDoesNotExistException {
		return getUserSearchView(String.valueOf(viewId));
	}

	/** The view as its owner saved it; a view that does not exist (or a non-numeric id) is an error. */
	public ViewDto getUserSearchView(String viewId) throws ViewDoesNotExistException {
		UserSearchViewTable table;
		try {
			table = new DBManagement().getUserSearchView(viewId);
		} catch (NumberFormatException e) {
			table = null;
		}
		if (table == null) {
			throw new ViewDoesNotExistException(viewId);
		}
		return toDto(table);
	}

	static ViewDto toDto(UserSearchViewTable table) {
		ViewDto dto = new ViewDto();
		dto.setId(table.getId());
		dto.setName(table.getViewName());
		dto.setDescription(table.getViewDescr());
		dto.setOwnerUsername(table.getUserName());
		dto.setAccessLevel(StringUtils.equalsIgnoreCase(StringUtils.trim(table.getAccessLevelName()), "public")
				? ViewAccessLevel.PUBLIC : ViewAccessLevel.PRIVATE);
		dto.setSourceName(table.getSourceName());
		dto.setAcceptManyTasks(Boolean.parseBoolean(table.getAcceptManyTasks()));
		dto.setAcceptFromAllPages(Boolean.parseBoolean(table.getAcceptFromAllPages()));
		dto.setShowFormOnResult(Boolean.parseBoolean(table.getShowFormOnResult()));
		dto.setShowSearchResultOnResult(Boolean.parseBoolean(table.getShowSearchResultOnResult()));
		return dto;
	}

	/** The view's name or description in its custom translation for the current language; null when the view does not exist. */
	public String getViewTranslation(Long viewId, TranslatedFieldType type) {
		UserSearchViewTable table = viewId == null ? null : new DBManagement().getUserSearchView(String.valueOf(viewId));
		if (table == null) {
			return null;
		}
		String text = type == TranslatedFieldType.DESCRIPTION ? table.getViewDescr() : table.getViewName();
		return text == null ? null : new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(text);
	}
	// ---- the views the logged-in user may open

	/** The views the logged-in user may open (own, public, shared with him), by name, with the reason. */
	public java.util.List<com.valdador.pwfl.view.dto.ViewWithRightLevelDto> getAvailableViews(DetailedViewFetchType fetchType) {
		String userName = com.valdador.pwfl.web.util.SessionUtils.getLoggedUserName();
		java.util.List<com.valdador.pwfl.view.dto.ViewWithRightLevelDto> views = new java.util.ArrayList<>();
		for (UserSearchViewTable table : new DBManagement().GetAllUserSearchViewsForUser(userName)) {
			String level = StringUtils.equals(userName, table.getUserName()) ? "OWNER"
					: StringUtils.equalsIgnoreCase(StringUtils.trim(table.getAccessLevelName()), "public") ? "PUBLIC" : "SHARED";
			views.add(new com.valdador.pwfl.view.dto.ViewWithRightLevelDto(table.getId(), table.getViewName(), level));
		}
		return views;
	}
}
