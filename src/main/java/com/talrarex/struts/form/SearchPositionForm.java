/*
 * Holds the four text criteria of a position search, namely higher position, symbol,
 * organizational unit and name, as a Struts form bean with plain getters and setters. The form
 * itself does not check, trim or clear any of these values.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class SearchPositionForm extends ActionForm {

    /**
     * Each field stays null until Struts or a caller sets it. A parameter that is sent but empty
     * arrives as an empty string, so the reader must tell these two cases apart.
     */
    private String searchPositionHigherPosition;
    private String searchPositionSymbol;
    private String searchPositionOrganizationalUnit;
    private String searchPositionName;

    @Override
    public ActionErrors validate(ActionMapping aMapping, HttpServletRequest aRequest) {
        // A null result tells Struts there are no errors.
        return null;
    }

    @Override
    public void reset(ActionMapping aMapping, HttpServletRequest aRequest) {
    }

    public String getSearchPositionHigherPosition() {
        return searchPositionHigherPosition;
    }

    public void setSearchPositionHigherPosition(String searchPositionHigherPosition) {
        this.searchPositionHigherPosition = searchPositionHigherPosition;
    }

    public String getSearchPositionSymbol() {
        return searchPositionSymbol;
    }

    public void setSearchPositionSymbol(String searchPositionSymbol) {
        this.searchPositionSymbol = searchPositionSymbol;
    }

    public String getSearchPositionOrganizationalUnit() {
        return searchPositionOrganizationalUnit;
    }

    public void setSearchPositionOrganizationalUnit(String searchPositionOrganizationalUnit) {
        this.searchPositionOrganizationalUnit = searchPositionOrganizationalUnit;
    }

    public String getSearchPositionName() {
        return searchPositionName;
    }

    public void setSearchPositionName(String searchPositionName) {
        this.searchPositionName = searchPositionName;
    }
}
