/*
 * Holds the criteria of a user search as a Struts form bean: six text fields for name, email,
 * first and last name, position and position symbol, plus an onlyInactive flag. Struts calls reset
 * before it fills the form from the request. reset clears only the flag, so a box left unticked
 * reads false, while the text fields are kept or overwritten by their setters. validate lets every
 * input through.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class SearchUserForm extends ActionForm  {
    
	/**
	 * Fixes the serialization identity of this form. Changing it makes instances serialized
	 * earlier, for example stored in a session, unreadable.
	 */
	private static final long serialVersionUID = 4357017353222737436L;

    private String searchUserName;
    private String searchUserEmail;
    private String searchUserFirstName;
    private String searchUserLastName;
    private String searchUserPosition;
    private String searchUserPositionSymbol;
    /**
     * A primitive, so it defaults to false and can never be null.
     */
    private boolean onlyInactive;
    

    public boolean isOnlyInactive() {
		return onlyInactive;
	}

	public void setOnlyInactive(boolean onlyInactive) {
		this.onlyInactive = onlyInactive;
	}

	public String getSearchUserPosition() {
        return searchUserPosition;
    }

    public void setSearchUserPosition(String searchUserPosition) {
        this.searchUserPosition = searchUserPosition;
    }

    public String getSearchUserPositionSymbol() {
        return searchUserPositionSymbol;
    }

    public void setSearchUserPositionSymbol(String searchUserPositionSymbol) {
        this.searchUserPositionSymbol = searchUserPositionSymbol;
    }

    @Override
    public ActionErrors validate(ActionMapping aMapping, HttpServletRequest aRequest) {
        // A null result means no errors, so Struts always passes the request on to the action.
        return null;
    }

    /**
     * Clears onlyInactive before population, so a reused instance reflects an unchecked box.
     */
    @Override
    public void reset(ActionMapping aMapping, HttpServletRequest aRequest) {
        onlyInactive = false;
    }

    public String getSearchUserName() {
        return searchUserName;
    }

    public void setSearchUserName(String searchUserName) {
        this.searchUserName = searchUserName;
    }
    
    public String getSearchUserEmail() {
        return searchUserEmail;
    }

    public void setSearchUserEmail(String searchUserEmail) {
        this.searchUserEmail = searchUserEmail;
    }

    public String getSearchUserFirstName() {
        return searchUserFirstName;
    }

    public void setSearchUserFirstName(String searchUserFirstName) {
        this.searchUserFirstName = searchUserFirstName;
    }

    public String getSearchUserLastName() {
        return searchUserLastName;
    }

    public void setSearchUserLastName(String searchUserLastName) {
        this.searchUserLastName = searchUserLastName;
    }

    
}
