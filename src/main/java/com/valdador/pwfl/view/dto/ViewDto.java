package com.valdador.pwfl.view.dto;

import com.valdador.pwfl.view.ViewAccessLevel;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A search view (pm_usersearchviews) as the view pages use it: who owns it and who may open it, and its
 * display options. searchFormModel is the user's saved search form (JSON), null when the form comes from
 * the view's variables.
 */
@Data
@NoArgsConstructor
public class ViewDto {
	private Long id;
	private String name;
	private String description;
	private String ownerUsername;
	private ViewAccessLevel accessLevel;
	private String sourceName;
	private boolean acceptManyTasks;
	private boolean acceptFromAllPages;
	private boolean showFormOnResult;
	private boolean showSearchResultOnResult;
	private boolean showOnlyLatestActivityDetails;
	private String searchFormModel;
}
