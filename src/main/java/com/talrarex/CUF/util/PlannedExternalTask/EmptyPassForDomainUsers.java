/*
 * Scheduled task that sets an empty password on every existing user whose login begins with a
 * known domain name followed by a slash. Domain names come from the database, with null rows and
 * empty names skipped, and are then matched against all users from the Shark user-group
 * administration. A matched user gets the empty password once and is counted. Any exception ends
 * the run and is logged, and the elapsed time is logged in every case.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class EmptyPassForDomainUsers extends AbstractAdvancedTask 
{  
   public static Logger log = Logger.getLogger(EmptyPassForDomainUsers.class);
   @AdvancedTask(name="SetEmptyPasswordForDomainUsers", description="SetEmptyPasswordForDomainUsers_desc", cancelable=false, translator=AdvancedTask.Translator.I18N)
   public void SetEmptyPasswordForDomainUsers()
   {
      log.debug("***************** SetEmptyPasswordForDomainUsers *************");
      // The start time is taken before the try block, so the logged duration also covers runs that
      // fail partway.
      long startTime = new Date().getTime();
      
      UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
      DBManagement dbm = new DBManagement();
      try
      {  
         // This stays null when the database reports no domains; only then is the list built.
         ArrayList<String> domainNamesList = null;
         ArrayList<DomainTable> domainsList = dbm.GetAllDomains();
         if ((domainsList != null) && (domainsList.size() > 0))
         {
            // pobranie listy wszystkich domen i dodanie do listy
            domainNamesList = new ArrayList<String>();
            for (DomainTable oneDomain : domainsList)
            {
               if (oneDomain != null)
               {
                  String domainName = oneDomain.getDomainName();
                  if (!Tools.isNullOrEmpty(domainName))
                  {
                     domainNamesList.add(domainName);
                     log.debug("Domena w systemie: " + domainName);
                  }
               }
            }
            
            // The list can still be empty if every domain row is null or has an empty name; then
            // no user is touched and no count is logged.
            if ((domainNamesList != null) && (domainNamesList.size() > 0))
            {
               // wszyscy uzytkownicy z systemu
               String usersTable[] = uga.getAllUsers();
                   
               int howManyChanges = 0;

               // The label lets a match skip the remaining domains, so each user gets at most one
               // setPassword call.
               mainLoopForUsers:
               // przeszukanie listy uzytkownikow dla kazdego istniejacego
               for (String user : usersTable)
               {
                  // Names returned by getAllUsers that no longer exist are only logged and
                  // skipped.
                  if (uga.doesUserExist(user))
                  {
                     //sprawdzenie czy uzytkownik nalezy do domeu z listy
                     for (String domainName : domainNamesList)
                     {
                        // Example: with domain "corp", user "corp/jan" matches, while
                        // "corporate/jan" does not because the slash is required.
                        if (!Tools.isNullOrEmpty(domainName)) // jesli jest to sprawdzenie czy user nalezy do tej domeny
                        {
                           // A domain user's login is "domain/login", as the directory import forms it, so
                           // only the part before the slash names the user's domain.
                           if (user.startsWith(domainName + "/")) // jesli tak to znaczy, ze user nalezy do domeny z listy
                           {
                              uga.setPassword(user, "");
                              log.info("Zmiana hasla na puste dla uzytkownika domenowego " + user);
                              // Only users whose password was actually set are counted; unmatched
                              // users are not.
                              howManyChanges++;
                              continue mainLoopForUsers; // przejscie do kolejnego uzytkownika
                           }
                        }
                     }
                  }
                  else
                     log.info("Uzytkownik " + user + " nie istnieje w systemie");
               }
               
               log.info("Ilosc zmian hasla na puste w systemie: " + String.valueOf(howManyChanges));
            }
         }
         else
            log.info("Brak domen w systemie");
      }
      catch(Exception e)
      {
          // The message goes to the task log and the full stack trace to the class logger;
          // passwords already changed stay changed.
          taskLog.error(e.getMessage());
          log.error(e.getMessage(), e);
      }
      
      long stopTime = new Date().getTime();
      // The millisecond difference is formatted by CUFTools.plannedTaskDuration.
      log.info("Czas wykonywania zadania zaplanowanego SetEmptyPasswordForDomainUsers: "+CUFTools.plannedTaskDuration(stopTime-startTime));
   }
}
