/*
 * Extends a delegation table record with the display names of the delegating and the delegated
 * users, held in plain fields for views.
 */
package com.talrarex.util;

import com.talrarex.database.UserDelegationsTable;

public class UserDelegationsView extends UserDelegationsTable {
	private String sRealUserName;
	private String sDelegatedRealUserName;
	
	public UserDelegationsView()
	{
		
	}
    /**
     * The accessors keep the "s" field prefix in their names, so bean property names follow it.
     */
    public String getsRealUserName() {
        return sRealUserName;
    }
    public void setsRealUserName(String sRealUserName) {
        this.sRealUserName = sRealUserName;
    }
    public String getsDelegatedRealUserName() {
        return sDelegatedRealUserName;
    }
    public void setsDelegatedRealUserName(String sDelegatedRealUserName) {
        this.sDelegatedRealUserName = sDelegatedRealUserName;
    }
	
}
