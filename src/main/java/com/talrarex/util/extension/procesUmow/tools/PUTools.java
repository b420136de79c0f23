/*
 * Static helpers for the agreement process: user and position lookups in the workflow
 * administration, splitting of ';'-joined symbol strings, sending the template mail, and an
 * emptiness test. getUserPositionSymbol builds the same ';'-joined form that
 * returnListOfValuesFromStringWhichContainsSemicolon splits back into a list.
 */
package com.talrarex.util.extension.procesUmow.tools;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class PUTools
{
	
	public static Logger log = Logger.getLogger( PUTools.class);
 
	/**
	 * Resolves the role by package, process definition and role id, then lists the logins of all
	 * users assigned to that role's numeric id, in the order the finder returns them.
	 */
	public static ArrayList<String> getPersonsWithRole(String sPackageId, String sProcessDefId, String sRoleId)
	{
		log.debug(" ****** Przystepuje do wykonania funkcji pobierajacej osoby po roli ****** ");
		ArrayList<String> personsLogins = new ArrayList<String>();
	 	RoleService roleService = ServiceFactory.getRoleService();
	 	UserFinder userFinder = FinderFactory.getUserFinder();
	 	log.debug(" ****** Pobieram osoby o roli : " + sRoleId+ " dla id pakietu : "+sPackageId+" oraz process definition id " +sProcessDefId + "  ****** ");
	 	Role role = roleService.getRole(sPackageId,sProcessDefId,sRoleId);
	    Long lRoleId = role.getId();
	    List<User> usersWithRole  = userFinder.findByRoleId(lRoleId);
	    for(User currentUser: usersWithRole)
	    {
	    	personsLogins.add(currentUser.getUserName());
	    }
	    log.debug(" ****** Pobralem loginy : " + personsLogins.size()+ " osob ****** ");
		return personsLogins;
		
	}
	
	/**
	 * Gives today's date as yyyy-MM-dd, the same text form LocalDate.toString() produces. A fresh
	 * formatter is created on each call, so no SimpleDateFormat instance is shared between
	 * threads.
	 */
	public static String returnCurrentDate() {
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	Date date = new Date();
    	
    	return dateFormat.format(date);
	}
	
	/**
	 * Joins the symbols of all positions held by the user with ';' and then drops the trailing
	 * separator. Positions X and Y give "X;Y"; a user with no positions gives an empty string.
	 */
	public static String getUserPositionSymbol(String sUserName)
	{
		log.debug("****** Przystepuje do wykonania funkcji pobierajacej stanowiska dla osoby o zadanym loginie : " +sUserName +" ****** ");
		String sUserPositionSymbol = "";
		PositionFinder  positionFinder  =  FinderFactory.getPositionFinder();
        List < Position > positionList = positionFinder.findByUserName(sUserName);

        for (Position currentPosition : positionList)
        {
        	sUserPositionSymbol += currentPosition.getSymbol();
        	sUserPositionSymbol += ";";
        }
        
        if(sUserPositionSymbol.endsWith(";"))
        {
        	sUserPositionSymbol = sUserPositionSymbol.substring(0, sUserPositionSymbol.length() - 1);
        }
        log.debug("*****  ****** ");
        return sUserPositionSymbol;
	}
	

	

	/**
	 * Finds the position by its symbol, with the type argument "user", and returns the user
	 * assigned to that position.
	 */
	public static User getUsersByPosition(String sPositionId,Map<String,Object> processContextMap)
	{

			  PositionFinder positionFinder =  FinderFactory.getPositionFinder();

			
				Position position = positionFinder.findBySymbol(sPositionId, "user");

		return position.getUser();

	}

	
	public static String getUserEmail(User user)
	{

		 
		return user.getEmail();

	}
	
	/**
	 * String.split drops trailing empty parts, so "A;B;" gives [A, B], while "A;;B" keeps an empty
	 * middle entry. The returned list is backed by the array and has a fixed size; add and remove
	 * throw UnsupportedOperationException.
	 */
	public static List<String> returnListOfValuesFromStringWhichContainsSemicolon(String sSemicolonString)
	{
		
		List<String> values = new ArrayList<String>();
		String [] arrayOfStrings = sSemicolonString.split(";");
		values = Arrays.asList(arrayOfStrings);
		return values;
		
	}
	
	/**
	 * Every call passes the same two placeholder keys with the same fixed values, so all
	 * recipients get identical content. Only the address, the template and the subject vary.
	 */
	public static void sendEmail(String sUserEmail,String sHTMLTemplate,String sEmailSubject)
	{
	
	 HashMap<String, String> emailContentMap = new HashMap<String, String>();
     emailContentMap.put("@pr@", "Testowa zawartosc indeksu 1");
     emailContentMap.put("@testowy_indeks2@", "Testowa zawartosc indeksu2");
     SendTemplateEmail.Send(sUserEmail, sHTMLTemplate , sEmailSubject, emailContentMap);
    
	
		
	}
	
	/**
	 * True for null, for an empty string, and for the literal text "null". The last case is what
	 * String.valueOf produces for a missing map value. A string made only of spaces still counts
	 * as not empty.
	 */
	public static boolean puIsNullOrEmpty(Object object)
	{
		    boolean isNullOrEmpty = false;

		    if(StringUtils.isEmpty(object))
		    {
		        isNullOrEmpty = true;
		    }
		    
		      if(String.valueOf(object).equals("null"))
		        {
		        isNullOrEmpty = true;
		    }

		    return isNullOrEmpty;
	}

}
