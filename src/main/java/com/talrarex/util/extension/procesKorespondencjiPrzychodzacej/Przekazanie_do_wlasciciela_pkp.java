/*
 * Workflow step that hands a task to owners one at a time. It reads ';'-separated logins from
 * 'wlasciciel_login' in the process context and writes two output parameters back to the caller: a
 * loop flag (1 means create another task) and a task counter. When Action marks an extra owner, it
 * picks the first login not yet in 'wszyscy_wlasciciele_log' and appends it. Otherwise it takes
 * the login at the counter's index. Each branch saves the context it changed.
 */
package com.talrarex.util.extension.procesKorespondencjiPrzychodzacej;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Metoda służy do przekazania zadania do następnego właściciela.
 */

public class Przekazanie_do_wlasciciela_pkp
{
    public static Logger log = LoggerFactory.getLogger(Przekazanie_do_wlasciciela_pkp.class);

    public static void execute(AppParameter proccessid, AppParameter licznik_zadan_w_petli, AppParameter stworz_zadanie_w_petli)
    {
        log.trace("******************** Przekazanie_do_wlasciciela_pkp() ********************");
        // A non-numeric counter or a missing 'wlasciciel_login' throws before the loop flag is
        // reset, so both output parameters keep their incoming values.
        try
        {
            // licznik zadan utworzonych w petli
            long counter = Long.valueOf(String.valueOf(licznik_zadan_w_petli.the_value));
            ProcessService processService = ServiceFactory.getProcessService();
            Map<String, Object> processContext = processService.getProcessContext(proccessid.the_value.toString());
            String logins = processContext.get("wlasciciel_login").toString();
            // Example: "a;b;c" gives three logins; an empty string gives one empty element, and an
            // empty element between separators is skipped in the first branch by its length check.
            String [] loginsArray = logins.split(";");


            // Defaults to ending the loop, so only paths that set it to 1 start another round.
            stworz_zadanie_w_petli.the_value = 0L;

            // gdy zadanie przekazano dodatkowym wlascicielom spoza listy wszyscy_wlasciciele_log
            if (processContext.get("Action").toString().compareTo("przekaz_do_wlasciciela") == 0 || processContext.get("Action").toString().compareTo("potwierdzenie_dodatkowy_wlasciciel") == 0)
            {
                // wszyscy_wlasciciele_log
                String allLogins = processContext.get("wszyscy_wlasciciele_log").toString();
                String newLogin = "";
                String newUser = "";
                int numberOfNewLogins = 0;

                // newLogin keeps the first login missing from the list, and numberOfNewLogins
                // counts the missing logins other than repeats of that first one. Example: logins
                // "a;b;c" with list "a" give newLogin "b" and a count of 2.
                for(String login : loginsArray)
                {
                    // An exact match against the listed logins, so only a login equal to one
                    // already in the list counts as known.
                    if(login.length() > 0 && !Arrays.asList(allLogins.split(";")).contains(login))
                    {
                        if(newLogin.compareTo(login) != 0)
                        {
                            if(numberOfNewLogins == 0)
                            {
                                newLogin = login;
                                // pobiera nazwe pelna
                                UserService us = ServiceFactory.getUserService();
                                User un = us.getUser(login);
                                newUser = un.getFullName();
                            }
                            numberOfNewLogins++;
                        }
                    }
                }

                // A non-empty newLogin means at least one login was missing from the list.
                if (newLogin.length() > 0)
                {
                    processContext.put("wlasciciel_potwierdzeni", newLogin);
                    processContext.put("Action", "potwierdzenie_dodatkowy_wlasciciel");
                    // dodanie aktualnie przydzielonego do globalnej listy
                    processContext.put("wszyscy_wlasciciele_log", processContext.get("wszyscy_wlasciciele_log").toString()+";"+newLogin);
                    // Both lists grow together, so the n-th login in one matches the n-th full
                    // name in the other.
                    processContext.put("wszyscy_wlasciciele", processContext.get("wszyscy_wlasciciele").toString()+";"+newUser);
                    // zapisuje
                    processService.setProcessContext(proccessid.the_value.toString(), processContext);

                    counter++;
                    // The decrement drops the owner handled now. In the example, 2 becomes 1, so
                    // the flag is set; on the next call the list holds "a;b", only "c" is new, and
                    // the loop stops.
                    numberOfNewLogins--;


                    licznik_zadan_w_petli.the_value = counter;



                    if(numberOfNewLogins > 0)
                        stworz_zadanie_w_petli.the_value = 1L;

                }
                else
                {
                    stworz_zadanie_w_petli.the_value = 0L;
                    // No new owner remains, so Action becomes "koniec" and the loop ends.
                    processContext.put("Action", "koniec");
                    processService.setProcessContext(proccessid.the_value.toString(), processContext);
                }

            } // gdy zadania tworzone sa kolejno dla wlascicieli z listy wlasciciel_login
            else if (logins.compareTo("") != 0 && logins != null)
            {
                // Example: logins "a;b" with counter 0 pick "a", store counter 1 and set the flag.
                // Counter 1 picks "b" and stores 2, which clears the flag. A counter at or past
                // the end changes nothing and saves nothing, and the flag stays 0.
                if (loginsArray.length > counter)
                {
                    processContext.put("wlasciciel_potwierdzeni", loginsArray[(int)counter]);
                    processContext.put("Action", "potwierdzenie");
                    processContext.put("wszyscy_wlasciciele_log", logins);
                    String usersFullNames = "";
                    // Every login's full name is looked up on each call and joined with ';' in the
                    // same order as the logins.
                    for(String login : loginsArray)
                    {
                        UserService us = ServiceFactory.getUserService();
                        User un = us.getUser(login);
                        usersFullNames = usersFullNames + un.getFullName()+";";
                    }
                    // Removes the trailing ';'; loginsArray always has at least one element, so
                    // there is at least one to remove.
                    usersFullNames = usersFullNames.substring(0,usersFullNames.length()-1);
                    processContext.put("wszyscy_wlasciciele", usersFullNames);
                    processService.setProcessContext(proccessid.the_value.toString(), processContext);
                    counter++;
                    stworz_zadanie_w_petli.the_value = 1L;
                    licznik_zadan_w_petli.the_value = counter;
                    if (counter >= loginsArray.length)
                        stworz_zadanie_w_petli.the_value = 0L;
                }
            }
            else
            {
                // przypadek gdy nie wskazano zadnych wlascicieli, wiec zadania nie zostana utworzone, wychodzi sie z petli
                stworz_zadanie_w_petli.the_value = 0L;
                // No owners were given, so Action is set to "koniec" and saved.
                processContext.put("Action", "koniec");
                processService.setProcessContext(proccessid.the_value.toString(), processContext);
            }
        }
        catch(Exception e)
        {
            // Errors are only logged, and the step returns normally with whatever output values
            // were set before the failure.
            log.error(e.getMessage(), e);
        }
    }
}
