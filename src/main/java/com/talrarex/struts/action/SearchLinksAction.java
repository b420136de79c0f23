/*
 * Runs a search over one document link set and fills request attributes for either a full result
 * page or just its table. execute takes criteria from the submitted form, or from the form stored
 * in the session when tableRequest is true. It then reads the displaytag paging, sorting and
 * export parameters and loads the link's indices with translated names. A counted search through
 * DBManagement runs only if at least one document class is ticked. It then caches the found file
 * ids for the user, works out printing permission, stores the sort settings in the session, and
 * writes an audit entry for exports.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.archive.LinkIndexDto;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;

@Slf4j
@SuppressWarnings("unchecked")
public class SearchLinksAction extends Action {

	/**
	 * Both services are looked up in the Spring context once, when the action instance is created,
	 * and reused for every request.
	 */
	private final LinkService linkService = SpringContext.getBean(LinkService.class);
	private final DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);

	@Override
	public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) {
		log.info("******************************SearchLinksAction********************");

		HttpSession session = httpServletRequest.getSession(false);
		// Set before the session check, so the attribute is present even when the request is
		// forwarded to welcome.
		httpServletRequest.setAttribute("activeTab", "ShowArchiveViews.do");

		if (session == null || session.getAttribute("username") == null) { return actionMapping.findForward("welcome"); }

		Map<String, Object> auditParams = new HashMap<>();
		Date started = new Date();
		boolean isExcelExport = false;
		String username = (String) session.getAttribute("username");
		int sortColumnNumber = 0;
		int sortOrderType = 0;
		boolean tableRequest = Boolean.parseBoolean(httpServletRequest.getParameter("tableRequest"));

		ArrayList<String> searchedDocumentClasses = new ArrayList<>();

		DynaActionForm searchVariableForm = (DynaActionForm) actionForm;

		// Jesli strona wywolana z innej strony to wez DynaActionForm z sesji
		if (tableRequest) {
			// Paging and sorting requests from the result table reuse the form stored by the
			// earlier full search, so the original criteria apply; the next statement then stores
			// the form again.
			searchVariableForm = (DynaActionForm) session.getAttribute("searchLinkForm");
		}
		session.setAttribute("searchLinkForm", searchVariableForm);
		VariableListForm[] variableListForm = (VariableListForm[]) searchVariableForm.get("lines");
		VariableListForm[] documentClassesListForm = (VariableListForm[]) searchVariableForm.get("docclasses");

		// Row 0 of lines carries the link id; rows from index 1 on describe the link indices.
		String linkId = variableListForm[0].VarValue;
		String dateStart = (String) searchVariableForm.get("dateStart");
		String dateFinish = (String) searchVariableForm.get("dateFinish");

		boolean showDate = "on".equals(searchVariableForm.get("showDate"));

		// The scan stops at the first entry with a null VarID. Only entries whose value is "on",
		// ignoring case, are kept; for example, [A:on, B:off, (null id), C:on] yields [A].
		if (documentClassesListForm != null)
			for (VariableListForm listForm : documentClassesListForm) {
				if (listForm.VarID == null) {
					break;
				}
				if (listForm.VarValue != null && listForm.VarValue.compareToIgnoreCase("on") == 0) {
					searchedDocumentClasses.add(listForm.VarID);
				}
			}

		boolean isExport = false;

		int maxPageSize = 0;
		int offset = 0;
		int pageNumber = 0;

		DBManagement dbm = new DBManagement();
		int pageSize = UsersManagement.getUserDefinedPageSize(username);

		try {
			// ParamEncoder("task") gives displaytag's encoded parameter names for the table with
			// id "task": p is page, e is export, o is sort order, s is sort column. For example,
			// page 3 with a page size of 20 gives an offset of 40. Page 0 gives -20, which is
			// clamped to 0. A missing or non-numeric page makes parseInt throw, so pageNumber and
			// offset stay 0.
			String pageNr = new ParamEncoder("task").encodeParameterName("p");
			log.info("pageNr:" + pageNr);
			String value = httpServletRequest.getParameter(pageNr);
			log.info("value:" + value);
			pageNumber = Integer.parseInt(value);
			offset = (pageNumber - 1) * (pageSize);

			if (offset < 0) {
				offset = 0;
			}
		}
		catch (Exception e) {
			log.info("Blad, Brak paging");
		}

		String exportType = "";
		String exportTypeValue = "";
		try {
			exportType = new ParamEncoder("task").encodeParameterName("e");
			log.info("exportType:" + exportType);
			exportTypeValue = httpServletRequest.getParameter(exportType);
			log.info("value:" + exportTypeValue);
			// Any non-null export parameter marks the request as an export, whatever its value.
			if (exportTypeValue != null) {
				isExport = true;
			}
		}
		catch (Exception e) {
			log.info("Blad, brak exportu");
		}
		try {
			String order = new ParamEncoder("task").encodeParameterName("o");
			String sortColumnNr = new ParamEncoder("task").encodeParameterName("s");
			log.info("order:" + order);
			String orderValue = httpServletRequest.getParameter(order);
			String sortColumnNrValue = httpServletRequest.getParameter(sortColumnNr);
			log.info("orderValue:" + orderValue);
			// The column is parsed only when an order is present. If the order parses but the
			// column does not, sortOrderType keeps its new value while sortColumnNumber stays 0.
			if (orderValue != null) {
				sortOrderType = Integer.parseInt(orderValue);
				sortColumnNumber = Integer.parseInt(sortColumnNrValue);
			}
		}
		catch (Exception e) {
			log.info("Blad, brak sort");
		}

		log.info("pageNumber:" + pageNumber + ", offset" + offset + ", sortOrderType" + sortOrderType + ", sortColumnNumber"
				+ sortColumnNumber);

		Link link = linkService.getLink(Long.valueOf(linkId));
		List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(Long.valueOf(linkId));

		// Before the indices are converted to DTOs, each one is given its translated name and
		// description and a reference to the loaded link.
		for (LinkIndex linkIndex : linkIndices) {
			linkIndex.setName(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME));
			linkIndex.setDescription(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.DESCRIPTION));
			linkIndex.setLink(link);
		}

		List<LinkIndexDto> showIndices = new ArrayList<>();
		// Get indices to show
		for (int i = 1; i < variableListForm.length; i++) {
			// Rows are read until the first one with a null name. A row is shown when VarShow is
			// "on", and its name is matched against the index ids as text. Shown indices follow
			// form row order, not index order.
			String name = variableListForm[i].getVarName();
			if (name == null) {
				break;
			}

			if ((variableListForm[i].VarShow != null) && (variableListForm[i].VarShow.compareToIgnoreCase("on") == 0)) {
				for (LinkIndex linkIndex : linkIndices) {
					if (linkIndex.getId().toString().equals(name)) {
						showIndices.add(LinkIndexDto.from(linkIndex));
						break;
					}
				}
			}
		}

		List<DocumentData> documents = new ArrayList<>();
		// With no document class ticked, no search runs: documents stays empty and maxPageSize
		// stays 0.
		if (!searchedDocumentClasses.isEmpty()) {
			int tempPageSize = isExport ? -1 : pageSize; // no paging when exporting
			int tempOffset = isExport ? -1 : offset;

			CountedResult<DocumentData> foundDocuments;
			try {
				// An ArrayIndexOutOfBoundsException from the search is treated as a bad index-link
				// configuration and sent to the link search error page together with the link id.
				foundDocuments = dbm.searchLinkCounted(variableListForm, username, dateStart, dateFinish, tempPageSize, tempOffset,
						sortOrderType, sortColumnNumber, searchedDocumentClasses, showDate, true);
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				httpServletRequest.setAttribute("linkId", linkId);
				httpServletRequest.setAttribute("errorMessage", MessageHelper.getMessage("Bledna_konfiguracja_powiazan_indeksow"));
				return actionMapping.findForward("showLinkSearchError");
			}
			maxPageSize = (int) foundDocuments.getTotal();
			documents = foundDocuments.getData();

			// For an export, offset 0 and a page size equal to the total make the page attributes
			// describe a single page holding every row. The audit header is "Lp.;", then the class
			// label, then the shown index names joined by ";", then the date label when showDate
			// is on.
			if (isExport) {
				offset = 0;
				pageSize = maxPageSize;

				String exportTitle = String.format("%s: %s", MessageHelper.getMessage("Nazwa_zestawu"), link.getName());

				auditParams.put("exportTitle", exportTitle);

				String dateColumn = (showDate ? ";" + MessageHelper.getMessage("Data") : "");
				String exportColumns = "Lp.;" + MessageHelper.getMessage("Klasa_dokumentow") + ";"
						+ showIndices.stream().map(LinkIndexDto::getTranslatedIndexName).collect(Collectors.joining(";"))
						+ dateColumn;

				auditParams.put("exportColumns", exportColumns);

				// exportTypeValue is read as a numeric displaytag media code here; the "excel"
				// type is recorded as the xls extension and marks the export as Excel.
				String extension = MediaTypeEnum.fromCode(Integer.parseInt(exportTypeValue)).getName();
				if (extension.equalsIgnoreCase("excel")) {
					extension = "xls";
					isExcelExport = true;
				}

				auditParams.put("fileExtension", extension);
			}
		}
		// The ids come from the current page, or from every row when exporting. When no search
		// ran, an empty set is stored under the username.
		Set<Long> foundFileIds = documents.stream().map(DocumentData::getLFileId).collect(Collectors.toSet());
		SpringContext.getBean(DocumentSearchCache.class).put(username, foundFileIds);

		// List of indices to select as filter in link search
		List<LinkIndexDto> linkIndexDtos = linkIndices.stream().map(LinkIndexDto::from).collect(Collectors.toList());

		try {
			Map<String, Long> rightMap = new HashMap<>();
			for (String id : searchedDocumentClasses) {
				// Reads the printing right for each searched class; each result is compared below
				// against 1, 0 and -1.
				long printRights = Authorization.checkRight(
						RightTreeBuilder.builder().system().archive().docClasses().custom(id).printing().build(), username, false,
						false);
				rightMap.put(id, printRights);
			}
			// canPrint is TRUE if any class returned 1 or 0. Classes that returned -1 are then
			// listed by translated name, joined with ", ". For example, {A:1, B:-1} gives TRUE
			// with B's name listed, while {A:-1}, or an empty map, gives FALSE.
			if (rightMap.containsValue(1L) || rightMap.containsValue(0L)) {
				httpServletRequest.setAttribute("canPrint", "TRUE");
				if (rightMap.containsValue(-1L)) {
					List<String> documentClassesNames = new ArrayList<>();
					for (String id : rightMap.entrySet().stream().filter(entry -> entry.getValue().equals(-1L)).map(Map.Entry::getKey)
							.collect(Collectors.toList())) {
						documentClassesNames.add(documentClassService.getDocumentClassTranslation(Long.valueOf(id),
								TranslatedFieldType.NAME));
					}
					httpServletRequest.setAttribute("noPrintingRightsClassesName", String.join(", ", documentClassesNames));
				}
			}
			else {
				httpServletRequest.setAttribute("canPrint", "FALSE");
			}
		}
		catch (SQLException ex) {
			// If reading a right fails with an SQLException, printing is denied and the search
			// result is still shown.
			httpServletRequest.setAttribute("canPrint", "FALSE");
			log.warn("Błąd połączenia z bazą danych podczas odczytu uprawnień", ex);
		}

		httpServletRequest.setAttribute("linkName", linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME));
		httpServletRequest.setAttribute("linkId", linkId);
		httpServletRequest.setAttribute("alDocuments", documents);
		httpServletRequest.setAttribute("documentCount", documents.size());
		httpServletRequest.setAttribute("alIndecies", showIndices);
		httpServletRequest.setAttribute("indexFilters", linkIndexDtos);
		// Both page counts are passed as strings, but the offset is passed as an Integer.
		httpServletRequest.setAttribute("iMaxPageSize", new Integer(maxPageSize).toString());
		httpServletRequest.setAttribute("iPageSize", new Integer(pageSize).toString());
		httpServletRequest.setAttribute("iOffset", offset);
		httpServletRequest.setAttribute("auditSuccess", true);
		httpServletRequest.setAttribute("searchLinkForm", searchVariableForm);

		// Stored in the session so the current sort column and order stay available after this
		// request.
		session.setAttribute("searchLinkSortColumn", sortColumnNumber);
		session.setAttribute("searchLinkSortOrder", sortOrderType);

		// The audit entry takes the user name from SessionUtils, and its start time is the time
		// captured when the action began.
		if (isExport) {
			// an Excel export fails with more than 65535 rows
			boolean success = !isExcelExport || documents.size() <= 0xFFFF;
			// log
			ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_EXPORT).username(SessionUtils.getLoggedUserName()).success(success)
					.params(auditParams).started(started).stopped(new Date()).build().log();
		}
		// Table requests get only the result table view; other requests get the full results page.
		if (tableRequest) {
			return actionMapping.findForward("showSearchLinkResultTable");
		}
		else {
			return actionMapping.findForward("showSearchLinksResult");
		}
	}

}
