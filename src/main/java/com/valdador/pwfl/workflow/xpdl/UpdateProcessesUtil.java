package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class UpdateProcessesUtil {

    private static UpdateProcessesUtil instance;
    private Logger log = Logger.getLogger(UpdateProcessesUtil.class);

    private UpdateProcessesUtil() { }

    public static UpdateProcessesUtil getInstance(){
        if(instance == null){
            instance = new UpdateProcessesUtil();
        }
        return instance;
    }

    /**
     * Podnosi wybrane instancje od wersji bazowej do wersji nowej. Instancje
     * z podanej nowej wersji pakietu nie są podnoszone.
     * @param sProcessesDef - id/id-y definicji procesu(ów) które mają zostać
     *  podniesione
     * @param sPackageId - id pakietu
     * @param sBasePackageVersion - wersja bazowa pakietu
     * @param sNewPackageVersion - wersja nowa pakietu
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateChosenDefProcessesFromVerToVer (String sProcessesDef, String sPackageId, String sBasePackageVersion, 
            String sNewPackageVersion, String sensitivity, boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        Package newPackage = XpdlPackageManager.getInstance().getPackage(sPackageId, sNewPackageVersion);
        if (newPackage != null) {
            ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
            for (int packageVersion : packageVersions) {
                // Only versions in the half-open range [base, new) are used as sources. For base 2
                // and new 5, versions 2, 3 and 4 are each moved to 5. A non-numeric version string
                // throws NumberFormatException.
                if(packageVersion >= Integer.parseInt(sBasePackageVersion) 
                        && packageVersion < Integer.parseInt(sNewPackageVersion)) {
                    Package basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId, Integer.toString(packageVersion));
                    // The chosen definitions are checked again for each source version, because a
                    // definition may exist in one version and not in another.
                    List<String> processesDef = checkedProcessesDef(sProcessesDef, basePackage);
                    log.debug("Lista definicji process\u00f3w: " + processesDef);
                    if(!processesDef.isEmpty()) { 
                            // A new updater is created for every source version, each paired with
                            // the same target package.
                            UpdateForToVer um = new UpdateForToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
                            um.updateForDefProcess(processesDef);
                    } else {
                        log.debug("Wszytskie definicje proces\u00f3w s\u0105 niepoprawne");
                    }
                }
            }
        } else {
            log.debug("!!! Brak pakietu: " + sNewPackageVersion + " !!!");
        }
    }
    
    
    /**
     * Podnosi wybrane instancje z wersji bazowej do wersji nowej. Podane wersje
     * tez biorą udzial w podnoszeniu.
     * @param sProcessesDef - id/id-y definicji procesu(ów) które mają zostać
     *  podniesione
     * @param sPackageId - id pakietu
     * @param sBasePackageVersion - wersja bazowa pakietu
     * @param sNewPackageVersion - wersja nowa pakietu
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateChosenDefProcessesForVerToVer (String sProcessesDef, String sPackageId, 
            String sBasePackageVersion, String sNewPackageVersion, String sensitivity, 
            boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        Package basePackage = XpdlPackageManager.getInstance()
                .getPackage(sPackageId, sBasePackageVersion);
        Package newPackage = XpdlPackageManager.getInstance()
                .getPackage(sPackageId, sNewPackageVersion);
        if(basePackage != null && newPackage != null) {
            List<String> processesDef = checkedProcessesDef(sProcessesDef, basePackage);
            log.debug("Lista definicji process\u00f3w: " + processesDef);
            if(!processesDef.isEmpty()){
                UpdateForToVer um = new UpdateForToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
                um.updateForDefProcess(processesDef);
            } else {
                    log.debug("Wszytskie definicje proces\u00f3w s\u0105 niepoprawne");
            }
        } else {
                log.debug("!!! Brak jadnego z pakiet\u00f3w lub obu!!");
        }
    }

    /**
     * Sprawdza poprawność kolejnych id definicji procesów
     * @param sProcessesDef - ciąg id definicji procesów
     * @param basePack - podstawowy pakiet w którym mają być procesy
     * @return List<String> lista id definicji procesów
     */
    private List<String> checkedProcessesDef (String sProcessesDef, Package basePack) {
        // The id string is split on commas with any surrounding whitespace, so "a , b" yields "a"
        // and "b". The copy into a new ArrayList is needed because the list from Arrays.asList
        // cannot shrink, and remove below would fail.
        List<String> processesDef = new ArrayList<String>(Arrays.asList(sProcessesDef.split("\\s*,\\s*")));
        WorkflowProcess workflowProcess = null;
        // The walk runs from the end so that removing an element does not shift the indices still
        // to be visited.
        for (int i = processesDef.size()-1; i >= 0  ; i--) {
            workflowProcess = basePack.getWorkflowProcess(processesDef.get(i));
            if (workflowProcess == null) {
                log.debug("Brak zdefiniowanego procesu o id: '" + processesDef.get(i)
                        + "' dla wersji pakietu: "
                        + basePack.getInternalVersion() + ". Usuwam go z listy."); 
                processesDef.remove(i);
            }
        }
        return processesDef;
    }

    
    /**
     * Podnosi wybrane instancje do wyższych wersji jeśli mogą to zrobić.
     * @param sProcessesIds - id/id-y procesu(ów) które mają zostać podniesione
     *  w przypadku podania większej ilości id'ów, muszą należeć do tego samego
     *  pakietu i tej samej wersji
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateChosenProcesses (String sProcessesIds, String sensitivity, 
            boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        List<String> processesIds = checkedProcessesIds(sProcessesIds);
        log.debug("Lista id process\u00f3w: " + processesIds);
        if(!processesIds.isEmpty()) {
            // All ids must share one package id and version, because the base package is taken
            // from the first id alone.
            if(samePackageIdVer(processesIds)) {
                Map<String, List<String>> processesMap = getProcessesMap(processesIds);
                Package basePackage = XpdlPackageManager.getInstance()
                        .getPackageByProcessId(processesIds.get(0));
                // This assumes the first id still resolves to a package. checkedProcessesIds has
                // already dropped ids that do not.
                ArrayList<Integer> packageVersions = getPackageVersions(basePackage.getId());
                boolean update = false;
                int itr = 0;
                int packageVersion = packageVersions.get(itr);
                // The versions are sorted in descending order, so this tries the newest version
                // first and stops at the first target that accepts the update. It stops before
                // reaching the base version itself. After the last element, get(itr) throws
                // IndexOutOfBoundsException, and the loop has no size check of its own.
                while(!update && packageVersion > Integer.parseInt(basePackage.getInternalVersion())) {
                    Package newPackage = XpdlPackageManager.getInstance()
                            .getPackage(basePackage.getId(), Integer.toString(packageVersion));
                    UpdateForToVer um = new UpdateForToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
                    update = um.updateForProcess(processesMap, processesIds);
                    itr++;
                    packageVersion = packageVersions.get(itr);
                }
                if (!update){
                    if(simulation){
                        log.debug("Wybrane instancje proces\u00f3w z pakietu o wersji "
                                + basePackage.getInternalVersion()
                                + " NIE powinny zosta\u0107 podniesione do \u017cadnej wersji");
                    } else {
                        log.debug("Wybrane instancje proces\u00f3w z pakietu o wersji "
                                +basePackage.getInternalVersion()
                                + " NIE zosta\u0142y podniesione do \u017cadnej wersji");
                     }
                }
            } else {
                log.debug("Wybrane instancje proces\u00f3w nie nale\u017c\u0105 do tego samego pakietu lub do tej samej wersji pakietu");
            }
        } else {
            log.debug("Wszytskie id proces\u00f3w s\u0105 niepoprawne");
        }
    }

    public void updateChosenProcessesToVer (String sProcessesIds, String sNewPackageVersion, 
            String sensitivity, boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        List<String> processesIds = checkedProcessesIds(sProcessesIds);
        log.debug("Lista id process\u00f3w: " + processesIds);
        if(!processesIds.isEmpty()) { 
            if(samePackageIdVer(processesIds)) {
                Map<String, List<String>> processesMap = getProcessesMap(processesIds);
                Package basePackage = XpdlPackageManager.getInstance()
                        .getPackageByProcessId(processesIds.get(0));
                Package newPackage = XpdlPackageManager.getInstance()
                        .getPackage(basePackage.getId(), sNewPackageVersion);
                if(newPackage != null) {
                    UpdateForToVer um = new UpdateForToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
                    // The boolean result is ignored here, so no outcome is logged for this single
                    // explicit target.
                    um.updateForProcess(processesMap, processesIds);
                } else {
                    log.warn("Brak pakietu o wersji: " + sNewPackageVersion + " !!");
                }
            } else {
                    log.debug("Procesy nie nale\u017c\u0105 do tego samego pakietu lub do tej samej wersji pakietu");
            }
        } else {
            log.debug("Wszytskie id proces\u00f3w s\u0105 niepoprawne");
        }
    }
    
    /**
     * Sprawdza poprawność kolejnych id procesów.
     * @param sProcessesIds - ciąg id procesów
     * @return List<String> lista id procesów
     */
    private List<String> checkedProcessesIds (String sProcessesIds) {
        List<String> processesIds = new ArrayList<String>(Arrays.asList(sProcessesIds.split("\\s*,\\s*")));
        Package basePack = null;
        for (int i = processesIds.size()-1; i >= 0 ; i--) {
            basePack = XpdlPackageManager.getInstance().getPackageByProcessId(processesIds.get(i));
            if (basePack == null) {
                log.debug("Proces o id: " + processesIds.get(i) + " nie istnieje. Usuwam go z listy.");
                processesIds.remove(i);
            }
        }
        return processesIds;
    }
    
    /**
     * Tworzy mape wszytskich procesów
     * @param processesIds - id procesow
     * @return Map<String, List<String>> (ProcDefId, List<ProcessId>)
     */
    private Map<String, List<String>> getProcessesMap (List<String> processesIds) {
        String procDefId = null;
        Map<String, List<String>> processesMap = new HashMap<String, List<String>>();
        for (String processId : processesIds) {
            try {
                // If the definition lookup throws, that process is only logged and left out of the
                // map, but it stays in the id list passed to the updater.
                procDefId = SharkFunctions.getProcessDefId(processId);
                // The map groups process ids by their definition id, for example {defA: [p1, p3],
                // defB: [p2]}.
                if(!processesMap.containsKey(procDefId)) {
                    processesMap.put(procDefId, new ArrayList<String>());
                    processesMap.get(procDefId).add(processId);
                } else {
                    processesMap.get(procDefId).add(processId);
                }
            } catch (Exception e) {
                log.debug("Proces o id: " + processId + " nie istnieje");
                log.error(e.getMessage(), e);
            }
        }
        log.debug("Mapa proces\u00f3w< procDefId, List<ProcessId> >: " + processesMap);
        return processesMap;
    }
    

    /**
     * Podnosi wszytskie mapy z wybranego pakietu
     * @param sPackageId - id pakietu
     * @param sBasePackageVersion - wersja bazowa pakietu
     * @param sNewPackageVersion - wersja nowa pakietu
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateAllProcessesFromVerToVer(String sPackageId, String sBasePackageVersion, 
            String sNewPackageVersion, String sensitivity, boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        Package newPackage = XpdlPackageManager.getInstance().getPackage(sPackageId, sNewPackageVersion);
        if (newPackage != null) {
            ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
            for (int packageVersion : packageVersions) {
                if(packageVersion >= Integer.parseInt(sBasePackageVersion) 
                        && packageVersion < Integer.parseInt(sNewPackageVersion)) {
                    Package basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId, Integer.toString(packageVersion));
                    UpdateForToVer um = new UpdateForToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
                    um.updateForPackage();
                }
            }
        } else {
            log.debug("Brak pakietu o wersji: " + sNewPackageVersion + ". Zadanie nie mo\u017ce zosta\u0107 wykonane.");
        }
    }
    
    
    /**
     * Podnosi wszystkie instancje z wersji bazowej do wersji nowej. Podane wersje
     * tez biorą udzial w podnoszeniu.
     * @param sPackageId - id pakietu
     * @param sBasePackageVersion - wersja bazowa pakietu
     * @param sNewPackageVersion - wersja nowa pakietu
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateAllProcessesForVerToVer(String sPackageId, String sBasePackageVersion, 
            String sNewPackageVersion, String sensitivity, boolean simulation, boolean ifAllClosed) {
        Package basePackage = XpdlPackageManager.getInstance()
                .getPackage(sPackageId, sBasePackageVersion);
        Package newPackage = XpdlPackageManager.getInstance()
                .getPackage(sPackageId, sNewPackageVersion);
        updateAllProcessesForVerToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
    }

    /**
     * Podnosi wszystkie instancje z wersji bazowej do wersji nowej. Podane wersje
     * tez biorą udzial w podnoszeniu.
     * @param basePackage - wersja bazowa pakietu
     * @param newPackage - wersja nowa pakietu
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateAllProcessesForVerToVer (Package basePackage, Package newPackage, 
            String sensitivity, boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        if(basePackage != null && newPackage != null) {
            UpdateForToVer um = new UpdateForToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
            um.updateForPackage();
        } else {
            log.warn("Brak jednego z pakiet\u00f3w lub obu!!");
        }
    }
    
    /**
     * Podnosi do jak najwyższych wersji procesy z wersji pakietu nie niższych
     * niż wersja bazowa, z pominięciem wersji najnowszej.
     */
    public void updateAllProcessesFromVer(String sPackageId, String sBasePackageVersion, 
            String sensitivity, boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
        // Index 0 holds the newest version, and starting at 1 skips it as a source. The loop stops
        // once a version at or below the base has been handled, or at the end of the list. With
        // versions [5,4,3,2] and base 3, the sources are 4 and then 3. With a single version,
        // there is no older source and nothing is done.
        int itr = 1;
        int packageVersion;
        if (packageVersions.size() <= itr) {
            log.debug("Pakiet " + sPackageId + " nie ma starszych wersji do podniesienia");
            return;
        }
        do{
            packageVersion = packageVersions.get(itr);
            if(packageVersion >= Integer.parseInt(sBasePackageVersion)) {
                Package basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId, Integer.toString(packageVersion));
                updateProcessesForToPossibleNewest(basePackage, packageVersions, sensitivity, simulation, ifAllClosed);
            }
            itr++;
        } while ( packageVersion > Integer.parseInt(sBasePackageVersion) 
                && itr <= packageVersions.size()-1 );
    }
    
    
    /**
     * Przenosi wszytskie instancje procesów do jak najwyższych wersji
     * z wyłączeniem wersji najnowszej.
     * @param sPackageId - id pakietu
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateAllProcesses(String sPackageId, String sensitivity, 
            boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
        int packageVersion = 0;
        // Index 0 is the newest version and is never used as a source. Every older version is
        // moved as high as it can go.
        for (int i = 1; i < packageVersions.size(); i++) {
            packageVersion = packageVersions.get(i);
            Package basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId, Integer.toString(packageVersion));
            updateProcessesForToPossibleNewest(basePackage, packageVersions, sensitivity, simulation, ifAllClosed);
        }
    }


    /**
     * Podnosi wszytskie mapy do jak najwyższych wersji z wybranego pakietu
     * w tym podaną wersję bazową.
     * @param sPackageId - id pakietu
     * @param sBasePackageVersion - wersja bazowa
     * @param sensitivity - jeżeli mapa nie jest bezpośrednim potomkiem w hierarchii
     *  względem wybranego procesu to podbiega pod mapę szukając bezpośredniego potomka
     * <ul>
     * <li>"full" - pełne podnoszenie</li>
     * <li>"parent" - podnoszenie po rodzicu</li>
     * <li>"root" - podnoszenie po root'cie</li>
     * <li>"leaf" - podnoszenie po liściu</li>
     * </ul>
     * @param simulation - symulacja
     * @param ifAllClosed - jeżeli procesy o danych parametrach nie mogą zostać podniesione to
     *  wychodzi z funkcji
     */
    public void updateAllProcessesForVer(String sPackageId, String sBasePackageVersion, 
            String sensitivity, boolean simulation, boolean ifAllClosed) {
        log.debug("Sensitivity: " + sensitivity);
        log.debug("Simulation: " + simulation);
        log.debug("AllClosed: " + ifAllClosed);
        Package basePackage = XpdlPackageManager.getInstance()
                .getPackage(sPackageId, sBasePackageVersion);
        if(basePackage != null) {
            ArrayList<Integer> packageVersions = getPackageVersions(sPackageId);
            updateProcessesForToPossibleNewest(basePackage, packageVersions, sensitivity, simulation, ifAllClosed);
        } else {
            log.debug("!!! Brak pakietu o wersji: " + sBasePackageVersion + ". Zadanie nie mo\u017ce zosta\u0107 wykonane !!!");
        }
    }
    
    /**
     * Podnosi procesy z pakietu bazowego do najwyższej wersji, do której się da.
     * @param packageVersions - lista wszystkich wersji pakietu posortowana malejąco
     */
    private void updateProcessesForToPossibleNewest(Package basePackage, 
            ArrayList<Integer> packageVersions, 
            String sensitivity, boolean simulation, boolean ifAllClosed){
        boolean update = false;
        int itr = 0;
        int packageVersion;
        // pom is read one step ahead so the loop can check that the next candidate is still newer
        // than the base. With [5,4,3] and base 3, it tries 5 and then 4, then stops on reaching 3.
        int pom = packageVersions.get(itr);
        while(!update && pom > Integer.parseInt(basePackage.getInternalVersion())
                && itr <= packageVersions.size()-1){
            packageVersion = packageVersions.get(itr);
            Package newPackage = XpdlPackageManager.getInstance()
                    .getPackage(basePackage.getId(), Integer.toString(packageVersion));
            UpdateForToVer um = new UpdateForToVer(basePackage, newPackage, sensitivity, simulation, ifAllClosed);
            update = um.updateForPackage();
            itr++;
            // When the base version is the oldest one and no update succeeds, itr reaches size()
            // and get throws before the loop test runs again.
            pom = packageVersions.get(itr);
        }
        if (!update){
            if(simulation){
                log.debug("Procesy z pakietu o wersji " + basePackage.getInternalVersion()
                    + " NIE powinny zosta\u0107 podniesione do \u017cadnej wersji");
            } else {
                log.debug("Procesy z pakietu o wersji " + basePackage.getInternalVersion()
                    + " NIE zosta\u0142y podniesione do \u017cadnej wersji");
            }
        }
    }

    /**
     * Pobiera wersje bazowego pakietu dla którego przechodzimy
     * @param sPackageId - id pakietu
     * @return ArrayList<Integer> List - wszytskich wersji dkla wybranego pakietu
     *   posortowana w odwrotnej kolejności
     */
    private ArrayList<Integer> getPackageVersions(String sPackageId){
        XMLInterface xmlInterface = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface();
        // Versions come back as strings and are parsed as integers, so they sort numerically ("10"
        // comes after "9") instead of as text.
        ArrayList<String> packageVersions = (ArrayList) xmlInterface.getAllPackageVersions(sPackageId);
        ArrayList<Integer> iPackageVersions = new ArrayList<Integer>();
        for (String packageVersion : packageVersions) {
            iPackageVersions.add(Integer.parseInt(packageVersion));
        }
        // Callers rely on the descending order: index 0 is always the newest version.
        Collections.sort(iPackageVersions, Collections.reverseOrder());
        return iPackageVersions;
    }
    
    /**
     * Returns true on the first mismatch-free pass. Ids whose package lookup gives null are logged
     * through the caught exception and skipped rather than counted as a mismatch.
     */
    private boolean samePackageIdVer(List<String> processesIds) {
        Package newPack = null;
        Package basePack = XpdlPackageManager.getInstance()
                .getPackageByProcessId(processesIds.get(0));
        for (String processId : processesIds) {
            try {
                newPack = XpdlPackageManager.getInstance()
                        .getPackageByProcessId(processId);
                if (!basePack.getId().equals(newPack.getId()) 
                    || !basePack.getInternalVersion().equals(newPack.getInternalVersion())) {
                    return false;
                }
            } catch (NullPointerException npe) {
                log.error(npe);
            }
        }
        return true;
    }
}
