/*
 * Runs as a scheduled task that imports users from an LDAP domain. It receives all options as
 * strings and turns four of them into booleans. It passes these, together with the domain, filter,
 * default group, default user and excluded groups, straight to LDAPManager.addUsersFromLdap. When
 * the license user limit blocks the import, it logs the maximum user count allowed instead of
 * failing.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import org.apache.log4j.Logger;

public class ImportFromLDAP extends AbstractAdvancedTask{
	
	public static Logger log = Logger.getLogger(ImportFromLDAP.class);
	
	@AdvancedTask(name = "ldapImport.scheduledtask.name", description = "ldapImport.scheduledtask.description", 
			cancelable = false,translator=AdvancedTask.Translator.I18N)
    public void importFromLDAP(
    		@TaskParam(name="Nazwa_domeny")
    		final String domainName,
    		@TaskParam(name="Filtr_importu")
    		final String formFilter,
    		@TaskParam(
				name = "ldapImport.defaultGroup", 
				description = "ldapImport.defaultGroup_desc" 
		)
    		final String domainGroup,
    		@TaskParam(
				name = "ldapImport.toDefaultGroup", 
				description = "ldapImport.toDefaultGroup_desc" 
		)
    		final String toDefaultGroup,
    		@TaskParam(
  				name = "ldapImport.toLDAPGroup", 
  				description = "ldapImport.toLDAPGroup_desc" 
  		)
      		final String toLDAPGroup,
      		@TaskParam(
  				name = "ldapImport.createGroup", 
  				description = "ldapImport.createGroup_desc" 
  		)
      		final String createGroup,
      		@TaskParam(
  				name = "ldapImport.synchronize", 
  				description = "ldapImport.synchronize_desc" 
  		)
      		final String synchronize,
      		@TaskParam(
    			name = "ldapImport.defaultUser", 
    			description = "ldapImport.defaultUser_desc" 
      		)
    		final String defaultUser,
    		@TaskParam(
  				name = "ldapImport.excludedGroups", 
  				description = "ldapImport.excludedGroups_desc" 
      		)
      		final String excludedGroups
    			){
		try {
			// Boolean.parseBoolean yields true only for "true" in any letter case. Null, empty or
			// any other text such as "yes" gives false.
			boolean synchronizeBool = Boolean.parseBoolean(synchronize);
			boolean toDefaultGroupBool = Boolean.parseBoolean(toDefaultGroup);
			boolean toLDAPGroupBool = Boolean.parseBoolean(toLDAPGroup);
			boolean createGroupBool = Boolean.parseBoolean(createGroup);
			// The string options domainGroup, defaultUser and excludedGroups are passed on
			// unchanged, with no null or empty check here.
			LDAPManager.addUsersFromLdap(
					domainName,
					formFilter,
					domainGroup,
					toDefaultGroupBool,
					toLDAPGroupBool,
					createGroupBool,
					synchronizeBool,
					defaultUser,
					excludedGroups);
		} catch (TooManyUsersException e) {
			// Only TooManyUsersException is caught, and the task ends normally after logging it.
			// Runtime exceptions from the import propagate to the caller.
			log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej "+LicenseAccessor.getInstance().getMaxUsers());
		}
    }
}
