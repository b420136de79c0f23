/*
 * Wraps one operation-panel parameter row for display, turning its element type and params into
 * localized labels, navigation URLs and HTML snippets. GetAllOperationPanelView loads a panel's
 * rows and builds one view per row through CopyOperationPanelParametersTable2View. Element types
 * are fixed strings: task, createprocess, process, archive, docclasses, docclass, links, link,
 * myviews, myview, reports and report. For process, docclass, link, myview and report, params
 * holds the id of the target object. The public static lookups use whichever I18N a constructor
 * stored last in the static field.
 */
package com.talrarex.util.operationPanel;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.LinkTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class OperationPanelView {

    /**
     * Overwritten by every constructor, so it holds the I18N of the most recently created
     * instance, whatever request that came from. The public static overloads read it. Before any
     * instance exists it is null.
     */
    private static I18N oMessage;
    /** The I18N of this instance, used by its own labels and links. */
    private I18N message;
    private String parameterId;
    private String panelId;
    private String name;
    private String elementCount;
    private String elementType;
    private String params;
    private Boolean isCounted;
    private Long position;
    private String elementLink;
    /**
     * When set, replaces the name that getElementViewName would otherwise compute.
     */
    private String viewName;

    /**
     * Builds its I18N without a request. Like the other constructor, it also replaces the shared
     * static I18N.
     */
    public OperationPanelView() {
        message = new I18N();
        oMessage = message;
    }

    public OperationPanelView(HttpServletRequest httpServletRequest,
            String parameterId, String panelId, String name,
            String elementCount, String elementType, String params,
            String elementLink, Boolean isCounted) {
        // The request-bound I18N becomes both this instance's labels and the static one shared by
        // the static lookups. Position is not a constructor argument and must be set separately.
        message = new I18N(httpServletRequest);
        oMessage = message;
        this.parameterId = parameterId;
        this.panelId = panelId;
        this.name = name;
        this.elementCount = elementCount;
        this.elementType = elementType;
        this.params = params;
        this.elementLink = elementLink;
        this.isCounted = isCounted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getElementCount() {
        return elementCount;
    }

    public void setElementCount(String elementCount) {
        this.elementCount = elementCount;
    }

    public String getElementLink() {
        // The local variable shadows the static field, so the labels come from this instance's
        // request.
        I18N oMessage = message;
        String sLink = "";
        // The elementLink field is ignored. The result is two anchors separated by " | ". "Change"
        // loads GetOperationPanelParameters.do for this parameterId into
        // saveOperationPanelParametersDiv. "Delete" first asks the browser to confirm, then calls
        // DeleteOperationPanelParameter.do and refreshes operationPanelParams; cancelling
        // evaluates to false and nothing is sent.
        sLink = "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({"
                + "href: \"GetOperationPanelParameters.do?parameterId="
                + getParameterId()
                + "&source=ChangePanelParameter\", "
                + "postFunction: CloseFreezeScreen1(), "
                + "id: \"saveOperationPanelParametersDiv\" "
                + "}); return false;'>"
                + oMessage.getString("Zmien")
                + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))"
                + "?(new AjaxJspTag.PreFunctionUpdateInvoke({"
                + "href: \"DeleteOperationPanelParameter.do?parameterId="
                + getParameterId() + "\", "
                + " preFunction:FreezeScreen(),"
                +" postFunction: CloseFreezeScreen1(), "
                + "id: \"operationPanelParams\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        return sLink;
    }

    public String getElementViewLink() {
        I18N oMessage = message;
        String sLink = "";
        // Produces the same targets as getHiddenElementIdLink, wrapped in an anchor with a
        // localized label; for process the label is "Utworz" instead of "Wejdz". An unmatched type
        // yields an empty string, and a null elementType throws from compareTo. For example, type
        // docclass with params "7" gives a link to ShowIndexesForArchiveSearch.do?docclassId=7.
        if (elementType.compareTo("task") == 0) {
            sLink = "<a href=ShowWorkListAction.do>" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("createprocess") == 0) {
            sLink = "<a href=ViewProcessesToStart.do>" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("process") == 0) {
            sLink = "<a href=CreateProcess.do?processId=" + getParams() + ">" + oMessage.getString("Utworz") + "</a>";
        } else if (elementType.compareTo("archive") == 0) {
            sLink = "<a href=ShowArchiveViews.do>" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("docclasses") == 0) {
            sLink = "<a href=ShowArchiveViews.do>" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("docclass") == 0) {
            sLink = "<a href=ShowIndexesForArchiveSearch.do?docclassId=" + getParams() + ">" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("links") == 0) {
            sLink = "<a href=ShowArchiveViews.do?tab=links>" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("link") == 0) {
            sLink = "<a href=ShowIndexesForLinkSearch.do?linkId=" + getParams() + ">" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("myviews") == 0) {
            sLink = "<a href=ShowUserViews.do>" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("myview") == 0) {
            sLink = "<a href=SearchViewFromUserView.do?viewId=" + getParams() + ">" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("reports") == 0) {
            sLink = "<a href=ShowReports.do>" + oMessage.getString("Wejdz") + "</a>";
        } else if (elementType.compareTo("report") == 0) {
            sLink = "<a href=CreateSavedReport.do?reportId=" + getParams() + ">" + oMessage.getString("Wejdz") + "</a>";
        }
        return sLink;
    }

    /**
     * Returns the bare URL without markup. The archive and docclasses types share one target. For
     * id-carrying types, String.concat throws NullPointerException if params is null.
     */
    public String getHiddenElementIdLink() {
        String sLink = "";
        if (elementType.compareTo("task") == 0) {
            sLink = "ShowWorkListAction.do";
        } else if (elementType.compareTo("createprocess") == 0) {
            sLink = "ViewProcessesToStart.do";
        } else if (elementType.compareTo("process") == 0) {
            sLink = "CreateProcess.do?processId=".concat(getParams());
        } else if (elementType.compareTo("archive") == 0) {
            sLink = "ShowArchiveViews.do";
        } else if (elementType.compareTo("docclasses") == 0) {
            sLink = "ShowArchiveViews.do";
        } else if (elementType.compareTo("docclass") == 0) {
            sLink = "ShowIndexesForArchiveSearch.do?docclassId=".concat(getParams());
        } else if (elementType.compareTo("links") == 0) {
            sLink = "ShowArchiveViews.do?tab=links";
        } else if (elementType.compareTo("link") == 0) {
            sLink = "ShowIndexesForLinkSearch.do?linkId=".concat(getParams());
        } else if (elementType.compareTo("myviews") == 0) {
            sLink = "ShowUserViews.do";
        } else if (elementType.compareTo("myview") == 0) {
            // Reads the field directly, which gives the same value as getParams here.
            sLink = "SearchViewFromUserView.do?viewId=".concat(params);
        } else if (elementType.compareTo("reports") == 0) {
            sLink = "ShowReports.do";
        } else if (elementType.compareTo("report") == 0) {
            sLink = "CreateSavedReport.do?reportId=".concat(params);
        }
        return sLink;
    }

    public void setElementLink(String elementLink) {
        this.elementLink = elementLink;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    /**
     * The label comes from this instance's I18N.
     */
    public String getElementTypeView() {
        return GetElementTypeViewById(message, elementType);
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getElementViewName() {
        // Without an override, every call recomputes the name, and for id-carrying types that
        // means a workflow or database lookup.
        if (viewName != null) {
            return viewName;
        } else {
            return GetElementViewName(message, elementType, params);
        }
    }

    public void setElementViewName(String viewName) {
        this.viewName = viewName;
    }

    public Boolean getIsCounted() {
        return isCounted;
    }

    public String getIsCountedView() {
        // Unboxes the Boolean, so a null isCounted throws NullPointerException instead of choosing
        // an image.
        if (isCounted) {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        } else {
            return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
        }
    }

    public void setIsCounted(Boolean isCounted) {
        this.isCounted = isCounted;
    }

    public String getPanelId() {
        return panelId;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public static ArrayList<OperationPanelView> GetAllOperationPanelView(HttpServletRequest httpServletRequest, String sPanelId) {
        ArrayList<OperationPanelView> alOperationPanelView = new ArrayList<OperationPanelView>();
        OperationPanelView operationPanelView;
        // A null or empty panel id yields an empty list without touching the database. Otherwise
        // the id must parse as a long, or new Long throws NumberFormatException.
        if (!Tools.isNullOrEmpty(sPanelId)) {
            List<OperationPanelParametersTable> operationPanelParameters = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(new Long(sPanelId));
            for (OperationPanelParametersTable operationPanelParametersTable : operationPanelParameters) {
                // Every view gets the same request, so all of them, and the shared static I18N,
                // use that request's I18N.
                operationPanelView = CopyOperationPanelParametersTable2View(httpServletRequest, operationPanelParametersTable);
                alOperationPanelView.add(operationPanelView);
            }
        }
        return alOperationPanelView;
    }

    public static OperationPanelView CopyOperationPanelParametersTable2View(HttpServletRequest httpServletRequest, OperationPanelParametersTable operationPanelParametersTable) {
        // elementCount and elementLink start empty. The ids are converted with toString, so the
        // row and its operation panel must both have non-null ids.
        OperationPanelView operationPanelView = new OperationPanelView(httpServletRequest,
                operationPanelParametersTable.getId().toString(),
                operationPanelParametersTable.getOperation_panel().getId().toString(),
                operationPanelParametersTable.getName(),
                "",
                operationPanelParametersTable.getType(),
                operationPanelParametersTable.getParams(),
                "",
                operationPanelParametersTable.getIs_count());
        // Copied through the setter because the constructor takes no position.
        operationPanelView.setPosition(operationPanelParametersTable.getPosition());
        return operationPanelView;
    }

    /**
     * Uses the shared static I18N, so labels follow the last constructed instance and need at
     * least one to exist.
     */
    public static String GetElementTypeViewById(String elementTypeId) {
        return GetElementTypeViewById(oMessage, elementTypeId);
    }

    /**
     * The collection type and its single-item type map to the same key. For example, docclasses
     * and docclass both give "Klasy_dokumentow", and createprocess and process both give
     * "Utworz_proces". Unknown types return an empty string.
     */
    private static String GetElementTypeViewById(I18N oMessage, String elementTypeId) {
        String sViewElementType = "";
        // Null is rejected with an explicit exception, whose message always ends in "null".
        if (elementTypeId == null) {
            throw new NullPointerException("elementTypeId is null:" + elementTypeId);
        } else if (elementTypeId.compareTo("task") == 0) {
            sViewElementType = oMessage.getString("Skrzynka_zadan");
        } else if (elementTypeId.compareTo("createprocess") == 0) {
            sViewElementType = oMessage.getString("Utworz_proces");
        } else if (elementTypeId.compareTo("process") == 0) {
            sViewElementType = oMessage.getString("Utworz_proces");
        } else if (elementTypeId.compareTo("archive") == 0) {
            sViewElementType = oMessage.getString("Archiwum_dokumentow");
        } else if (elementTypeId.compareTo("docclasses") == 0) {
            sViewElementType = oMessage.getString("Klasy_dokumentow");
        } else if (elementTypeId.compareTo("docclass") == 0) {
            sViewElementType = oMessage.getString("Klasy_dokumentow");
        } else if (elementTypeId.compareTo("links") == 0) {
            sViewElementType = oMessage.getString("Zestawy_dokumentow");
        } else if (elementTypeId.compareTo("link") == 0) {
            sViewElementType = oMessage.getString("Zestawy_dokumentow");
        } else if (elementTypeId.compareTo("myviews") == 0) {
            sViewElementType = oMessage.getString("Moje_widoki");
        } else if (elementTypeId.compareTo("myview") == 0) {
            sViewElementType = oMessage.getString("Moje_widoki");
        } else if (elementTypeId.compareTo("reports") == 0) {
            sViewElementType = oMessage.getString("Raporty");
        } else if (elementTypeId.compareTo("report") == 0) {
            sViewElementType = oMessage.getString("Raporty");
        }
        
        return sViewElementType;
    }
    
    /**
     * Same shared I18N as GetElementTypeViewById(String).
     */
    public static String GetElementViewName(String elementTypeId, String sParameter) {
        return GetElementViewName(oMessage, elementTypeId, sParameter);
    }

    /**
     * Collection types return a fixed localized label. Id-carrying types look up their object by
     * sParameter and return its stored name, or an empty string when the lookup finds nothing. The
     * name then comes from data, not from I18N.
     */
    private static String GetElementViewName(I18N oMessage, String elementTypeId, String sParameter) {
        String sElementViewName = "";
        if (elementTypeId == null) {
            throw new NullPointerException("elementTypeId is null:" + elementTypeId);
        } else if (elementTypeId.compareTo("task") == 0) {
            sElementViewName = oMessage.getString("Skrzynka_zadan");
        } else if (elementTypeId.compareTo("createprocess") == 0) {
            sElementViewName = oMessage.getString("Utworz_proces");
        } else if (elementTypeId.compareTo("process") == 0) {
            // sParameter is treated as a workflow process definition id; the returned name is the
            // definition's own name.
            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sParameter);
            if (wp != null) {
                sElementViewName = wp.getName();
            }
        } else if (elementTypeId.compareTo("archive") == 0) {
            sElementViewName = oMessage.getString("Archiwum_dokumentow");
        } else if (elementTypeId.compareTo("docclasses") == 0) {
            sElementViewName = oMessage.getString("Klasy_dokumentow");
        } else if (elementTypeId.compareTo("docclass") == 0) {
            // A new DBManagement is created for each lookup; the same pattern follows for link,
            // myview and report.
            DBManagement dbm = new DBManagement();
            DocClassTable docClass = dbm.getDocClass(sParameter);
            if (docClass != null) {
                sElementViewName = docClass.getDocClassName();
            }
        } else if (elementTypeId.compareTo("links") == 0) {
            sElementViewName = oMessage.getString("Zestawy_dokumentow");
        } else if (elementTypeId.compareTo("link") == 0) {
            DBManagement dbm = new DBManagement();
            LinkTable link = dbm.getLink(sParameter);
            if (link != null) {
                sElementViewName = link.getLinkName();
            }
        } else if (elementTypeId.compareTo("myviews") == 0) {
            sElementViewName = oMessage.getString("Moje_widoki");
        } else if (elementTypeId.compareTo("myview") == 0) {
            DBManagement dbm = new DBManagement();
            UserSearchViewTable userSearchView = dbm.getUserSearchView(sParameter);
            if (userSearchView != null) {
                sElementViewName = userSearchView.getViewName();
            }
        } else if (elementTypeId.compareTo("reports") == 0) {
            sElementViewName = oMessage.getString("Raporty");
        } else if (elementTypeId.compareTo("report") == 0) {
            DBManagement dbm = new DBManagement();
            ReportsTable reportTable = dbm.getReport(sParameter);
            if (reportTable != null) {
                sElementViewName = reportTable.getReportName();
            }
        }
        // Unknown types fall through to an empty string.
        return sElementViewName;
    }
}
