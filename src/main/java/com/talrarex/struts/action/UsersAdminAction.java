/*
 * Lists users for the user administration page, with paging, sorting, filtering and export driven
 * by displaytag parameters of the table with id group. GetUserListFromDB reads those parameters,
 * runs a count query for the total, then runs the same filtered query for the requested page. For
 * each listed user it runs a group query, then fills in the user number and translated positions
 * through the user service and position finder. The page size, total and message fields live on
 * the action instance, so execute calls the list method and reads those fields inside one
 * synchronized block. A message set from outside with bExternal true is shown on the next listing
 * only.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.PositionalParametersQuery;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Tools;
import com.talrarex.util.UserInfo;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.context.i18n.LocaleContextHolder;

public class UsersAdminAction extends Action {

    public static Logger log = Logger.getLogger(UsersAdminAction.class);

    /**
     * Set by GetUserListFromDB: the user's page size, or the total row count when exporting.
     */
    public String sPageSize = "";
    /**
     * Total matching users from the count query; keeps "100" if that query fails.
     */
    public String sMaxSize = "";
	private String sMessage = "";
	/**
	 * When false, execute clears sMessage before rendering; execute resets it to false after each
	 * listing.
	 */
	private boolean bExternal = false;
	private String sMessageType;

    public String getSMessage() {
		return sMessage;
	}

	public void setSMessage(String message) {
		sMessage = message;
	}

	public String getSMessageType() {
		return sMessageType;
	}

	public void setSMessageType(String sMessageType) {
		this.sMessageType = sMessageType;
	}

	public boolean isBExternal() {
		return bExternal;
	}

	public void setBExternal(boolean external) {
		bExternal = external;
	}

	public ArrayList<UserInfo> GetUserListFromDB(HttpServletRequest request, String userName) {
		return GetUserListFromDB(request, userName, null);
	}

	/**
	 * Filter keys are concatenated into the SQL as column names, so only identifier-shaped keys
	 * are used; e.g. "lastname" passes while "last name" or "a;b" is skipped. Filter values are
	 * always bound as parameters.
	 */
	private static boolean isColumnName(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}
	
	/**
	 * hmUserData maps column names to search patterns; when null, the filter saved in the session
	 * by an earlier search is used, and any filter in use is saved back to the session.
	 */
	public ArrayList<UserInfo> GetUserListFromDB(HttpServletRequest request, String userName, HashMap<String, String> hmUserData) {        

        log.debug("******************************GetUserListFromDB********************");

        int iOffset = 0;
        int iPageNr = 0;
        int sum = 0;

        String sSortColumnNr = "";
        String sSortColumnNrVal = "";

        int iSortColumnNr = 0;
        int iSortOrderType = 0;

        String sSortColumnName = "";
        HttpSession session = request.getSession(false);
        
        new DBManagement();
        
        I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
        
        // Page size comes from the user's own preference.
        int iPageSize = UsersManagement.getUserDefinedPageSize(userName);
        sPageSize = String.valueOf(iPageSize);
        sMaxSize = "100";
        try {

            ParamEncoder paramEncoder = new ParamEncoder("group");
            // Parameter name displaytag uses for the page number of the table with id group.
            String pageNr = paramEncoder.encodeParameterName("p");
            log.debug("pageNr:" + pageNr);
            String sVal = request.getParameter(pageNr);
            log.debug("sVal:" + sVal);

            if (sVal != null) {
                iPageNr = Integer.parseInt(sVal);
            }
            // Page numbers start at 1; e.g. page 3 with size 20 gives offset 40, while a missing
            // parameter leaves page 0, giving -20, which is clamped to 0. A non-numeric value
            // throws before this line and leaves offset 0.
            iOffset = (iPageNr - 1) * iPageSize;

            if (iOffset < 0) {
                iOffset = 0;
            }

        } catch (Exception e) {
            log.debug("Blad, Brak paging");
            log.error(e.getLocalizedMessage(),e);
        }
        
        boolean bExport = false;        
        try {
        	ParamEncoder paramEncoder = new ParamEncoder("group");
            String exportType = paramEncoder.encodeParameterName("e");
            log.debug("exportType:" + exportType);
            String sVal = request.getParameter(exportType);
            log.debug("exportType param. value: " + sVal);

            // Any value of the export parameter switches to export mode: every matching row is
            // listed and sPageSize is set to the total.
            bExport = (sVal == null) ? false : true;

        } catch (Exception e) {
            log.debug("Blad, brak exportu");
            log.error(e.getLocalizedMessage(),e);
        }
        
        try {

            ParamEncoder paramEncoder = new ParamEncoder("group");
            String sOrder = paramEncoder.encodeParameterName("o");
            sSortColumnNr = paramEncoder.encodeParameterName("s");
            log.debug("sOrder:" + sOrder);
            String sOrderVal = request.getParameter(sOrder);
            sSortColumnNrVal = request.getParameter(sSortColumnNr);
            log.debug("sOrderVal:" + sOrderVal);

            // Column index 0 to 3 maps to userid, firstname, lastname and email; any other index
            // leaves no ORDER BY. If the order parameter is present but the column parameter is
            // missing, parseInt throws, the error is logged, and the list is unsorted.
            if (sOrderVal != null) {
                iSortOrderType = Integer.parseInt(sOrderVal);
                iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
                if (iSortColumnNr == 0) {
                    sSortColumnName = "usertable.userid";
                }
                if (iSortColumnNr == 1) {
                    sSortColumnName = "usertable.firstname";
                }
                if (iSortColumnNr == 2) {
                    sSortColumnName = "usertable.lastname";
                }
                if (iSortColumnNr == 3) {
                    sSortColumnName = "usertable.email";
                }

            } else {
                sSortColumnName = "usertable.userid";
            }

        } catch (Exception e) {
            log.debug("Blad, brak sort");
            log.error(e.getLocalizedMessage(),e);
        }

        log.debug("iPageNr: " + iPageNr
                + ", iOffset: " + iOffset);

        String sOrderBy = "";
        if (sSortColumnName.compareTo("") != 0) {
            sOrderBy += " ORDER BY " + sSortColumnName;
            // Order type 2 gives ASC and 1 gives DESC; any other value leaves the database's
            // default direction.
            if (iSortOrderType == 2) {
                sOrderBy += " ASC ";
            }
            if (iSortOrderType == 1) {
                sOrderBy += " DESC ";
            }
        }

        ArrayList<UserInfo> alUserList = new ArrayList();

        String sPositionName = null;
        String sPositionSymbol = null;
        boolean active = true;
        // By default only active users are listed; the boolean literal comes from NativeSqlUtils
        // for the current database.
        String activeQuery = " active = " + NativeSqlUtils.getBooleanValue(active);
        Connection con = null;
        try {
            con = DBManagement.ConnectToDB();
            PreparedStatement st = null;
            try {
                ResultSet rs = null;

                String sQuerry;
                List<String> countParams = new ArrayList<String>();

                if ( null == hmUserData ) {
                	hmUserData = (HashMap<String,String>)session.getAttribute("searchBeanUserData");
                }
                if (hmUserData != null) {
                	if (hmUserData.containsKey("positionname"))
                		sPositionName = hmUserData.get("positionname");
                	if (hmUserData.containsKey("positionsymbol"))
                		sPositionSymbol = hmUserData.get("positionsymbol");
                	// An onlyInactive value of "true" switches both queries to inactive users and
                	// marks every listed user as inactive.
                	if (hmUserData.get("onlyInactive").equals("true")) {
                		active = false;
                		activeQuery = " active = " + NativeSqlUtils.getBooleanValue(active);
                	}
                }
                
                // Filtering by position name or symbol joins pm_positions on the Shark id column,
                // so only users holding a matching position are counted.
                if (hmUserData != null && (!Tools.isNullOrEmpty(sPositionName) || !Tools.isNullOrEmpty(sPositionSymbol))) {
	                sQuerry = "select count(*) as cnt from usertable, pm_positions WHERE "
	                		+ activeQuery + " and pm_positions.userid = usertable." + SharkUtils.getSharkIdColumn();
                } else {
	                sQuerry = "select count(*) as cnt from usertable ";
	                sQuerry += "WHERE " + activeQuery;
                }
                
                if ( hmUserData != null )
                {
                		Object [] aObj = hmUserData.keySet().toArray();

                		for ( int y = 0 ; y < aObj.length ; y ++ ){
                			String sVariableName = (String) aObj [ y ] ;
                			String sVariableValue = hmUserData.get (  sVariableName ) ;
                			if (sVariableValue == null
									|| sVariableValue.compareToIgnoreCase("") == 0
									|| sVariableName.equals("onlyInactive")
									|| !isColumnName(sVariableName))
								continue;

                			// Position keys stay unqualified because they are pm_positions
                			// columns; every other key is qualified with usertable.
                			if (sVariableName.compareToIgnoreCase("positionname") != 0
									&& sVariableName.compareToIgnoreCase("positionsymbol") != 0)
								sVariableName = "usertable." + sVariableName;

                			// "*" becomes the SQL wildcard and both sides are upper-cased for a
                			// case-insensitive match; e.g. "kow*" becomes the bound value "KOW%".
                			sVariableValue = sVariableValue.replace("*", "%");
                			sQuerry += " AND upper("+ sVariableName +") LIKE ?";
                			countParams.add(sVariableValue.toUpperCase());
                		}
                }

                log.debug("Querry: " + sQuerry);

                st = con.prepareStatement(sQuerry);
                // Placeholders are bound in the order the filters were appended, so the SQL and
                // countParams must grow together.
                for (int p = 0; p < countParams.size(); p++) {
                    st.setString(p + 1, countParams.get(p));
                }
                rs = st.executeQuery();

                while (rs.next()) {
                    sMaxSize = rs.getString("cnt");
                }

                log.debug("Ilosc znalezionych elementow: " + sMaxSize);
                
                if (bExport) {
                	sPageSize = sMaxSize;
                }
                

            } finally {

                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException sqle) {
                        log.error(sqle.getMessage(),sqle);
                    }
                }
            }

        } catch (Exception e) {
            log.error(e.getLocalizedMessage(),e);
        } finally {
            DBManagement.CloseConnection(con);
        }

        String sQuerry;
        // Uses the same join and filter rules as the count query, so the total and the listed rows
        // describe the same set.
        if (hmUserData != null && (!Tools.isNullOrEmpty(sPositionName) || !Tools.isNullOrEmpty(sPositionSymbol))) {
            sQuerry = "select usertable.userid, usertable.firstname, usertable.lastname, usertable.email, pm_positions.positionname, pm_positions.positionsymbol from usertable, pm_positions WHERE "
                            + activeQuery + " and pm_positions.userid = usertable."
                            + SharkUtils.getSharkIdColumn();
            	} else {
            		sQuerry = "select userid, firstname, lastname, email from usertable ";
            		sQuerry += "WHERE " + activeQuery;
            	}


        List<Object> listParams = new ArrayList<Object>();
        if (hmUserData != null) {
            session.setAttribute("searchBeanUserData", hmUserData);

            int i = 0;
            Object[] aObj = hmUserData.keySet().toArray();
            for (int y = 0; y < aObj.length; y++) {
                String sVariableName = (String) aObj[y];
                String sVariableValue = hmUserData.get(sVariableName);

				// This loop repeats the count query's skip and qualification rules so that the
				// placeholders match listParams one for one.
				if (sVariableValue == null
						|| sVariableValue.compareToIgnoreCase("") == 0
						|| sVariableName.equals("onlyInactive")
						|| !isColumnName(sVariableName))
					continue;

				if (sVariableName.compareToIgnoreCase("positionname") != 0
						&& sVariableName.compareToIgnoreCase("positionsymbol") != 0)
					sVariableName = "usertable." + sVariableName;

				sVariableValue = sVariableValue.replace("*", "%");
                sQuerry += " AND upper("+ sVariableName +") LIKE ?";
                listParams.add(sVariableValue.toUpperCase());
                i = 1;
            }
        }
        
    	
        sQuerry = sQuerry + sOrderBy;
        // Result rows are read as maps keyed by these four aliases; the position columns of the
        // joined form are not read.
        PositionalParametersQuery usersSQ = new PositionalParametersQuery(sQuerry, new Object[][] {{"userid", StandardBasicTypes.STRING}, {"firstname", StandardBasicTypes.STRING},
                {"lastname", StandardBasicTypes.STRING}, {"email", StandardBasicTypes.STRING}});
        usersSQ.setParameters(listParams.toArray());
        
        // Joins users to groups through the Shark object id columns and is run once per listed
        // user, bound to that user's login id.
        String groupsQuery = "select grouptable.groupid as groupId from usertable, usergrouptable, grouptable where usertable." + NativeDatabase.getSharkObjectIdColumnName() + " = usergrouptable.userid and usergrouptable.groupid = grouptable." + NativeDatabase.getSharkObjectIdColumnName() + " and usertable.userid = ?";
        PositionalParametersQuery groupsPPQ = new PositionalParametersQuery(groupsQuery, new Object[][] {{"groupId", StandardBasicTypes.STRING}});

        List<Map<String,Object>> usersResultList = null;
        if ( false == bExport) {
        	// A normal view reads only the page window starting at iOffset, while export passes
        	// -1, -1 in place of that window.
        	usersResultList = usersSQ.list(iOffset, iPageSize);
        } else {
        	usersResultList = usersSQ.list(-1, -1);
        }
        for (Map<String, Object> resultRow : usersResultList) {
        	UserInfo usersInfo = new UserInfo();

        	String sUserId 		= (String)resultRow.get("userid");
        	String sFirstName 	= (String)resultRow.get("firstname");
			String sLastName 	= (String)resultRow.get("lastname");
			String sEmail 		= (String)resultRow.get("email");

			usersInfo.setM_sUserName(sUserId);
			usersInfo.setM_sUserFirstName(sFirstName);
			usersInfo.setM_sUserLastName(sLastName);
			usersInfo.setM_sUserEmail(sEmail);
			
			usersInfo.setActive(active);
			

			String sSubGrp = "";
			boolean bAdd = false;
			groupsPPQ.setParameters(new Object[]{sUserId});
			List<Map<String,Object>> groupsResultList = groupsPPQ.list(-1, -1);
			// Joins group ids with ", " and bAdd keeps the separator off the front; e.g. groups A
			// and B give "A, B", and no groups give an empty string.
			for (Map<String, Object> groupsResultRow : groupsResultList) {
				String sGroupId = (String) groupsResultRow.get("groupId");
				if (bAdd)
					sSubGrp += ", ";
				sSubGrp += sGroupId;
				bAdd = true;
			}

			usersInfo.setM_sUserGroups(sSubGrp);

			alUserList.add(usersInfo);
        }
        
        UserService us = ServiceFactory.getUserService();
        for(UserInfo userInfo : alUserList) {
        	User user = us.getUser(userInfo.getM_sUserName());
        	if(user.getNumber() != null) {
        		String userNumber = user.getNumber();
        		// A blank user number is not copied, so the UserInfo keeps whatever default it
        		// had.
        		if(userNumber != null && userNumber.trim().compareToIgnoreCase("") != 0) {
        			userInfo.setM_sUserNumber(userNumber);
        		}
        	}
        	
        	PositionFinder ps = FinderFactory.getPositionFinder();
        	List<Position> positions = ps.findByUserName(userInfo.getM_sUserName());
        	String userPositionTMP = "";
        	for(Position p : positions) {
        		// Position names are passed through the custom translations, and each position is
        		// shown as "symbol - name"; the trailing ", " is cut afterwards, e.g. a single
        		// position S1 named Manager gives "S1 - Manager".
        		p.setName(customi18n.getString(p.getName()));
        		userPositionTMP += p.getSymbol() + " - " + p.getName() + ", ";
        	}
        	if(userPositionTMP.endsWith(", ")) {
        		userPositionTMP = userPositionTMP.substring(0,userPositionTMP.length() - ", ".length());
        	}
        	userInfo.setM_sUserPosition(userPositionTMP);
        }
        

        return alUserList;
    }

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		log.debug("******************** UsersAdminAction ********************");

		HttpSession session = request.getSession(false);

		if ( session == null || session.getAttribute( "username" ) == null ) {
			// Requests without a logged user go to the disconnect forward.
			return( mapping.findForward( "disconnect" ) );
		}
		String userName = (String) session.getAttribute( "username" );
		ArrayList<UserInfo> alUserList;
		// Holding the lock on this action keeps one request's page size, total and message from
		// being overwritten by another request before they are copied to the request.
		synchronized (this) {
		alUserList = GetUserListFromDB(request, userName);
		
		log.debug("ok2:");

	    
	    if (!bExternal)
	    	sMessage = "";
	    
	    // showMessage is set only for a non-blank message, so it is absent rather than false
	    // otherwise.
	    if (sMessage != null && sMessage.trim().compareToIgnoreCase("") != 0)
	    	request.setAttribute("showMessage", true);
	    
	    request.setAttribute("messageType", sMessageType);
	    request.setAttribute("message", sMessage);
	    bExternal = false;


		request.setAttribute("iMaxPageSize", sMaxSize);
	    request.setAttribute("iPageSize", sPageSize);
		}
	    request.setAttribute("defaultTab", "user");

	    request.setAttribute("usersInfo", alUserList);

	    return( mapping.findForward("showUsers") );

	    
	}
}
