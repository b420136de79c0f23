/*
 * Validates XPDL workflow packages against what the Shark engine already has loaded, and compares
 * two versions of one package. The two scan methods throw PackageInvalid when a process or role id
 * from the incoming package is already defined in a different package; matches inside the same
 * package pass. checkPackagesCompatibility loads both versions through XpdlPackageManager and
 * joins the process errors with the activity and variable errors. Each error is a localized
 * message built with the Spring locale of the current thread. All matching is by element id, using
 * the linear helpers containsById and findById.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class XpdlPackageUtils {
        
    private static Logger log = Logger.getLogger(XpdlPackageUtils.class);
    
    /**
     * Szuka we wgrywanym pakiecie procesów zdefiniowanych już w innych pakietach
     * @param packageToScan pakiet do skanowania
     * @param loadedProcesses lista istniejąych proceów
     * @param update czy aktualizacja istniejącego pakietu
     * @throws PackageInvalid 
     */
    public static void scanPackageForProcessDuplication(
            Package packageToScan, List<WorkflowProcess> loadedProcesses, Boolean update)
            throws PackageInvalid {
        
        // Every incoming process is compared by id with every loaded process, so the cost grows
        // with the product of the two list sizes. An empty list on either side passes without
        // error.
        List<WorkflowProcess> packageToLoadProcesses = packageToScan.getWorkflowProcesses().toElements();
        
        log.debug("Sprawdzam, czy we wgrywanym pakiecie są procesy zdefiniowane już w systemie...");
        for (WorkflowProcess processToLoad : packageToLoadProcesses) {
            for (WorkflowProcess loadedProcess : loadedProcesses) {
                if (loadedProcess.getId().equals(processToLoad.getId())) {
                    // A process's parent is its processes collection, whose parent is the owning
                    // Package. A match whose package has the scanned package's id is skipped, so
                    // reloading a package with its own processes passes; a match in any other
                    // package aborts the load.
                    Package pack = (Package) loadedProcess.getParent().getParent();
                    if (pack.getId().equals(packageToScan.getId())) {
                        continue;
                    } else {
                        log.error("W pakiecie '"+pack.getId()+"' jest już zdefiniowany proces '"+
                                loadedProcess.getId()+"'!!! Przerywam wgrywanie pakietu!");
                        throw new PackageInvalid("Zduplikowana definicja procesu! "+loadedProcess.getId());
                    }
                }
            }
        }
        log.debug("Nie znaleziono zduplikowanej definicji procesu.");
    }

    /**
     * Szuka we wgrywanym pakiecie ról zduplikowanych/zrępowanych z istniejącymi już w systemie
     * @param packageToScan pakiet do skanowania
     * @throws PackageInvalid
     * @throws BaseException 
     */
    public static void scanPackageForRoleDuplication(
            Package packageToScan)
            throws PackageInvalid, BaseException {
        
        log.debug("Sprawdzam, czy we wgrywanym pakiecie są role zdefiniowane już w systemie...");
        // Roles are collected from the package level and from every process, then compared with
        // all participant mappings known to the Shark admin interface.
        List<Participant> loadedRoles = packageToScan.getParticipants().toElements();
        List<WorkflowProcess> processesToLoad = packageToScan.getWorkflowProcesses().toElements();
        for (WorkflowProcess process : processesToLoad) {
            Collection<Participant> rolesFromProcess = process.getParticipants().toElements();
            loadedRoles.addAll(rolesFromProcess);
        }
        ParticipantMap[] participantMap = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration()
                        .getAllParticipants();
        Package pack = null;
        for (ParticipantMap loadedRole : participantMap) {
            for (Participant roleToLoad : loadedRoles) {
                // Roles named system or bufor are never reported, in any letter case, while the id
                // match below is case-sensitive.
                if ( roleToLoad.getId().equalsIgnoreCase("system")
                        || roleToLoad.getId().equalsIgnoreCase("bufor"))
                    continue;
                if (roleToLoad.getId().equals(loadedRole.getParticipantId())) {
                    // The owning package is fetched only when the mapping's package id differs
                    // from the last one fetched. For example, matching mappings from packages P, P
                    // and Q cause two lookups, and the second P reuses the cached package.
                    if (pack == null || !pack.getId().equals(loadedRole.getPackageId())) {
                        pack = XpdlPackageManager.getInstance().getPackage(loadedRole.getPackageId());
                    }
                    // A role already mapped in the package being loaded is allowed. A role mapped
                    // in any other package throws PackageInvalid carrying the role id.
                    if (pack.getId().equals(packageToScan.getId())) {
                        continue;
                    } else {
                        log.error("W pakiecie '"+pack.getId()+"' jest już zdefiniowana rola '"+
                                loadedRole.getParticipantId()+"'!!! Przerywam wgrywanie pakietu!");
                        throw new PackageInvalid("Zduplikowana definicja roli! "+loadedRole.getParticipantId());
                    }
                }
            }
        }
        log.debug("Nie znaleziono zduplikowanej roli w pakiecie.");
    }
    
    /**
     * Sprawdza zgodność dwóch wersji pakietu.
     *
     * @param packageId Id pakietu
     * @param basePackageVer wersja bazowa
     * @param newPackageVer wersja nowa
     * @return lista błędów niekompatybilności pakietów
     */
    public static List<String> checkPackagesCompatibility(String packageId, int basePackageVer, int newPackageVer) {
        // Versions are looked up as strings, so basePackageVer 2 becomes "2". Both versions are
        // expected to exist, since the checks below call methods on them directly.
        Package basePackage = XpdlPackageManager.getInstance().getPackage(packageId, String.valueOf(basePackageVer));
        Package newPackage = XpdlPackageManager.getInstance().getPackage(packageId, String.valueOf(newPackageVer));
        List<String> allErrors = new ArrayList<String>();
        //sprawdź procesy:
        allErrors.addAll(checkProcessCompatibility(basePackage, newPackage));
        // Process errors come first in the returned list, followed by activity errors and then
        // variable errors.
        allErrors.addAll(checkActivitiesVariablesCompatibility(basePackage, newPackage));
        return allErrors;
    }
    
    /**
     * Sprawdza czy wszystkie procesy występujące w pakiecie bazowym znajdują się w wersji nowej.
     *
     * @param basePackage pakiet bazowy
     * @param newPackage pakiet nowy
     * @return błędy zgodności procesów
     */
    public static List<String> checkProcessCompatibility(Package basePackage, Package newPackage) {
        // The check runs in one direction only: a process present only in the new version produces
        // no error.
        List<WorkflowProcess> baseProcesses = basePackage.getWorkflowProcesses().toElements();
        List<WorkflowProcess> newProcesses = newPackage.getWorkflowProcesses().toElements();
        List<String> errors = new ArrayList<String>();
        I18N i18n = new I18N(LocaleContextHolder.getLocale());
        // Package labels take the form id#internalVersion, for example "orders#3", and fill the
        // second and third arguments of the message.
        String basePackageInfo = String.format("%s#%s", basePackage.getId(), basePackage.getInternalVersion());
        String newPackageInfo = String.format("%s#%s", newPackage.getId(), newPackage.getInternalVersion());
        log.debug("Szukanie niezdefiniowanych procesów...");
        //szukaj nie odnalezionych procesów
        for (WorkflowProcess baseProcess : baseProcesses) {
            if (!containsById(newProcesses, baseProcess)) {
                log.debug("W nowym pakiecie nie znaleziono procesu: " + baseProcess.getId());
                // The message key is resolved through I18N with the process id, the base label and
                // the new label as arguments.
                errors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_wystepuje_w_pakiecie_{2}", new Object[]{
                            baseProcess.getId(), basePackageInfo, newPackageInfo
                        }));
            }
        }
        log.debug("Szukanie niezdefiniowanych procesów zakończone. Liczba błędów: " + errors.size());
        return errors;
    }
    
    /**
     * Sprawdza zgodność zadań i zmiennych przepływu między pakietami.
     *
     * @param basePackage pakiet bazowy
     * @param newPackage pakiet nowy
     * @return błędy zgodności bazowej definicji procesu i nowej definicji procesu
     */
    public static List<String> checkActivitiesVariablesCompatibility(Package basePackage, Package newPackage) {
        // Activities and process-level data fields are compared in both directions, unlike
        // processes. The same message key serves both directions, and the package label passed
        // with it tells which side lacks the element.
        List<WorkflowProcess> baseProcesses = basePackage.getWorkflowProcesses().toElements();
        List<WorkflowProcess> newProcesses = newPackage.getWorkflowProcesses().toElements();
        List<String> activityErrors = new ArrayList<String>();
        List<String> variableErrors = new ArrayList<String>();
        I18N i18n = new I18N(LocaleContextHolder.getLocale());
        String basePackageInfo = String.format("%s#%s", basePackage.getId(), basePackage.getInternalVersion());
        String newPackageInfo = String.format("%s#%s", newPackage.getId(), newPackage.getInternalVersion());
        log.debug("Szukanie zmian w zadaniach i zmiennych...");
        //sprawdź zadania:
        for (WorkflowProcess baseProcess : baseProcesses) {
            WorkflowProcess newProcess = (WorkflowProcess) findById(newProcesses, baseProcess);
            if (newProcess == null) {//błąd zostały dodany w procesie:
                log.debug("Brak procesu " + baseProcess.getId() + " w nowym pakiecie. Pomijam.");
                continue;
            }
            // Example: base activities A and B against new activities B and C give two errors. A
            // is reported as missing from the new label and C as missing from the base label, and
            // both messages use the base process id.
            List<Activity> baseActivities = baseProcess.getActivities().toElements();
            List<Activity> newActivities = newProcess.getActivities().toElements();
            for (Activity baseActivity : baseActivities) {
                if (!containsById(newActivities, baseActivity)) {
                    log.debug("W nowym pakiecie nie znaleziono zadania: " + baseActivity.getId());
                    activityErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zadania_{2}", new Object[]{
                                baseProcess.getId(), newPackageInfo, baseActivity.getId()
                            }));
                }
            }
            // Activities that exist only in the new version are reported as missing from the base
            // package.
            for (Activity newActivity : newActivities) {
                if (!containsById(baseActivities, newActivity)) {
                    log.debug("W starym pakiecie nie znaleziono zadania: " + newActivity.getId());
                    activityErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zadania_{2}", new Object[]{
                                baseProcess.getId(), basePackageInfo, newActivity.getId()
                            }));
                }
            }
            //sprawdź zmienne:
            List<DataField> baseVariables = baseProcess.getDataFields().toElements();
            // Only the process's own data fields are compared; package-level data fields are not
            // read here.
            List<DataField> newVariables = newProcess.getDataFields().toElements();
            for (DataField baseVariable : baseVariables) {
                if (!containsById(newVariables, baseVariable)) {
                    log.debug("W nowym procesie nie znaleziono zmiennej: " + baseVariable.getId());
                    variableErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zmiennej_{2}", new Object[]{
                                baseProcess.getId(), newPackageInfo, baseVariable.getId()
                            }));
                }
            }
            for (DataField newVariable : newVariables) {
                if (!containsById(baseVariables, newVariable)) {
                    log.debug("W starym pakiecie nie znaleziono zmiennej: " + newVariable.getId());
                    variableErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zmiennej_{2}", new Object[]{
                                baseProcess.getId(), basePackageInfo, newVariable.getId()
                            }));
                }
            }
        }
        log.debug("Szukanie zmian w zadaniach i zmiennych zakończone. Liczba błędów zadań: " + activityErrors.size()
                + " liczba błędów zmiennych: " + variableErrors.size());
        // Variable errors are appended after all activity errors, so the result is grouped by kind
        // of error rather than by process.
        activityErrors.addAll(variableErrors);
        return activityErrors;
    }
    
    /**
     * Linear scan that returns true at the first item whose id equals elem's id; an empty
     * collection gives false. Ids are compared with equals, so letter case matters, and an item
     * with a null id throws.
     */
    private static boolean containsById(List<? extends XMLCollectionElement> collection, XMLCollectionElement elem) {
        for (XMLCollectionElement item : collection) {
            if (item.getId().equals(elem.getId())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same scan as containsById, but returns the matching element itself, or null when none
     * matches. With duplicate ids the first one in list order wins.
     */
    private static XMLCollectionElement findById(List<? extends XMLCollectionElement> collection,
            XMLCollectionElement elem) {
        for (int i = 0; i < collection.size(); i++) {
            XMLCollectionElement item = collection.get(i);
            if (item.getId().equals(elem.getId())) {
                return item;
            }
        }
        return null;
    }
}
