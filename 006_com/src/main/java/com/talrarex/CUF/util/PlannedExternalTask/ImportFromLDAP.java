/*
 * Exposes an LDAP user import as a scheduled task in three overloads. Each overload carries the
 * same i18n name and description keys, so the scheduler can offer the task with nine, ten or
 * eleven parameters. The shorter forms only fill in defaults and delegate down the chain: nine
 * parameters go to ten, and ten go to eleven. Only the eleven-parameter form does the work: it
 * turns the flag strings into booleans and passes everything to LDAPManager.addUsersFromLdap. A
 * rejection because of the license user limit is logged as a warning instead of failing the task.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import org.apache.log4j.Logger;

/**
 * Planned task - import users from LDAP
 */

public class ImportFromLDAP extends AbstractAdvancedTask 
{
    /**
     * Shared static logger; it receives the debug trace of the arguments and the license warning.
     */
    public static Logger log = Logger.getLogger(ImportFromLDAP.class);
    
    /**
     * Form without an import filter. Its ten arguments, with "" inserted as the filter, match the
     * ten-parameter overload below and not the full one, so the deactivation argument also ends up
     * as "<all>".
     */
    @AdvancedTask(name = "ldapImport.scheduledtask.name",
                  description = "ldapImport.scheduledtask.description",
                  cancelable = false,
                  translator = AdvancedTask.Translator.I18N)
	public void importFromLDAP(@TaskParam(name = "Nazwa_domeny") 	String domainName,
                    @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc")                      String DNPath,
                    @TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc")  String domainGroup,
                    @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc")                String toDefaultGroup,
                    @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc")  String toLDAPGroup,
                    @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc")  String createGroup,
                    @TaskParam(name = "ldapImport.synchronize",    description = "ldapImport.synchronize_desc" )    String synchronize,
                    @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc")                   String defaultUser,
                    @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") 		    String excludedGroups)
    {
        importFromLDAP(domainName, DNPath, "", domainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, 
                defaultUser, excludedGroups);
    }
    
    /**
     * Form with a filter but without the deactivation setting. It forwards to the full overload
     * with the literal "<all>" placed between synchronize and defaultUser as
     * deactivationUsersFromGroups.
     */
    @AdvancedTask(name = "ldapImport.scheduledtask.name",
                  description = "ldapImport.scheduledtask.description",
                  cancelable = false,
                  translator = AdvancedTask.Translator.I18N)
	public void importFromLDAP(@TaskParam(name = "Nazwa_domeny") 	String domainName,
                    @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc")                      String DNPath,
                    @TaskParam(name = "importFilter", description = "ldapImport.importFilter.desc") String formFilter,
                    @TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc")  String domainGroup,
                    @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
                    @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc")  String toLDAPGroup,
                    @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc")  String createGroup,
                    @TaskParam(name = "ldapImport.synchronize",    description = "ldapImport.synchronize_desc" )    String synchronize,
                    @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
                    @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String excludedGroups)
    {
        importFromLDAP(domainName, DNPath, formFilter, domainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, "<all>", defaultUser, excludedGroups);
    }
    
    /**
     * Full form that performs the import. Only the four flag strings are interpreted here; the
     * domain name, DN path, filter, group names, deactivation value, default user and excluded
     * groups reach LDAPManager as the unchanged strings.
     */
    @AdvancedTask(name = "ldapImport.scheduledtask.name",
                  description = "ldapImport.scheduledtask.description",
                  cancelable = false,
                  translator = AdvancedTask.Translator.I18N)
	public void importFromLDAP(@TaskParam(name = "Nazwa_domeny") 	String domainName,
                                @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc") String DNPath,
                                @TaskParam(name = "importFilter", description = "ldapImport.importFilter.desc") String formFilter,
                                @TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc") String domainGroup,
                                @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
                                @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc") String toLDAPGroup,
                                @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc") String createGroup,
                                @TaskParam(name = "ldapImport.synchronize",    description = "ldapImport.synchronize_desc" )    String synchronize,
                                @TaskParam(name = "ldapImport.deactivationUsersFromGroups", description = "ldapImport.deactivationUsersFromGroups_desc") String deactivationUsersFromGroups,
                                @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
                                @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String excludedGroups)
    {
        // Records the received arguments at debug level before any parsing, so a run can be
        // matched to what the scheduler actually passed; toDefaultGroup is not included in this
        // message.
        log.debug("************************ importFromLDAP(domainName=" + domainName + ", DN_path=" + DNPath + ", importFilter=" + formFilter + 
                ", defaultGroup=" + domainGroup +", toLDAPGroup="+ toLDAPGroup +
                ", createGroup=" + createGroup + ", synchronize=" + synchronize + 
                ", deactivationUsersFromGroups=" + deactivationUsersFromGroups + 
                ", defaultUser=" + defaultUser + ", excludedGroups=" + excludedGroups +") *************************");

        try
        {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Null, empty or
            // values such as "yes" or "1" become false, so a mistyped flag turns its option off
            // without an error; for example "TRUE" gives true and "tak" gives false.
            boolean synchronizeBool = Boolean.parseBoolean(synchronize);
            boolean toDefaultGroupBool = Boolean.parseBoolean(toDefaultGroup);
            boolean toLDAPGroupBool = Boolean.parseBoolean(toLDAPGroup);
            boolean createGroupBool = Boolean.parseBoolean(createGroup);            
            // The booleans are passed in parameter order (toDefaultGroup, toLDAPGroup,
            // createGroup, synchronize), not in the order they were parsed above. Any mix-up here
            // would silently swap options, since all four have the same type.
            LDAPManager.addUsersFromLdap(domainName, DNPath, formFilter, domainGroup, toDefaultGroupBool, toLDAPGroupBool, createGroupBool, synchronizeBool, 
                deactivationUsersFromGroups, defaultUser, excludedGroups);
        }
        catch(TooManyUsersException e)
        {
            // Only the license limit is handled. The warning includes the maximum user count read
            // from LicenseAccessor, and the method then returns normally; any other exception that
            // escapes addUsersFromLdap propagates to the caller.
            log.warn("U\u017cytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczb\u0119 u\u017cytkownik\u00f3w powy\u017cej " + 
                LicenseAccessor.getInstance().getMaxUsers());
        }
    }    
}
