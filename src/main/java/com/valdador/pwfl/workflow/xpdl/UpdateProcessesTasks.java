/*
 * Exposes nine static tasks that move a package's processes between package versions. Each method
 * forwards its arguments, with no transformation, to the method of the same name on
 * UpdateProcessesUtil.getInstance(), and logs a debug marker before and after that call. The tasks
 * differ in how they select processes: by package with base and new versions, by package with a
 * base version only, by package alone, by a string of process ids with or without a new version,
 * or by a string of process definitions plus package and versions. Every task also takes a
 * sensitivity string, a simulation flag and an all-closed flag, and hands them on without
 * inspecting them. The static logger is the only state, and no method returns a value or catches
 * an exception.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask.Translator;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; every member is static, so the tasks are invoked without constructing
 * this class.
 */
public class UpdateProcessesTasks {
	
	/**
	 * Shared by all nine tasks, and used only for their start and finish debug markers; it is
	 * static but not final.
	 */
	private static Logger log = Logger.getLogger(UpdateProcessesTasks.class);
	
	/**
	 * The task name and description carry the same underscore-joined key, and category System
	 * groups this task with the other eight. The TaskParam names (PackageId, BaseVersion,
	 * NewVersion, Sensitivity, Simulation, AllClosed) are independent of the Java parameter names,
	 * so renaming a Java parameter leaves the declared task parameter unchanged.
	 */
	@AdvancedTask(	 name = "Podnoszenie_wszystkich_procesow_z_podanej_wersji_do_innej_podanej_wersji_pakietu"
					,description = "Podnoszenie_wszystkich_procesow_z_podanej_wersji_do_innej_podanej_wersji_pakietu"
					,category = "System"	
					,translator = Translator.I18N)
	public static void updateAllProcessesForVerToVer(
			 @TaskParam(   name = "PackageId"
						,description="Id_pakietu_w_ktorym_maja_byc_podnoszone_procesy"
			) String sPackageId,
			 @TaskParam(   name = "BaseVersion"
						,description="Wersja_pakietu_z_ktorej_maja_byc_podnoszone_procesy"
			) String sBasePackageVersion,
			 @TaskParam(   name = "NewVersion"
						,description="Wersja_pakietu_do_ktorej_maja_byc_podniesione_procesy"
			) String sNewPackageVersion,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){	
		// Together with the finish marker below, this brackets the delegate call, so a start line
		// with no matching finish line in the debug log means the call threw.
		log.debug("# updateAllProcessesForVerToVer #");
		// Arguments go through in declaration order. Sensitivity is passed as raw text and the two
		// flags as primitives, so only the strings can arrive null, and none of the values is
		// checked here before delegation.
		UpdateProcessesUtil.getInstance().updateAllProcessesForVerToVer(
					sPackageId,
					sBasePackageVersion,
					sNewPackageVersion,
					sensitivity,
					simulation,
					ifAllClosed);
		// Reached only when the delegate returns normally; any exception propagates to the task's
		// caller without being logged here.
		log.debug("# updateAllProcessesForVerToVer finished #");
	}
	
	/**
	 * Has the same six parameters and the same forwarding as updateAllProcessesForVerToVer; only
	 * the delegate method and the BaseVersion description differ. How the base version bounds the
	 * selected processes is therefore decided entirely inside UpdateProcessesUtil.
	 */
	@AdvancedTask(	 name = "Podnoszenie_wszystkich_procesow_od_podanej_wersji_do_innej_podanej_wersji_pakietu"
						,description = "Podnoszenie_wszystkich_procesow_od_podanej_wersji_do_innej_podanej_wersji_pakietu"
						,category = "System"	
						,translator = Translator.I18N)
	public static void updateAllProcessesFromVerToVer(
			 @TaskParam(   name = "PackageId"
						,description="Id_pakietu_w_ktorym_maja_byc_podnoszone_procesy"
			) String sPackageId,
			 @TaskParam(   name = "BaseVersion"
						,description="Wersja_pakietu_od_ktorej_maja_byc_podnoszone_procesy"
			) String sBasePackageVersion,
			 @TaskParam(   name = "NewVersion"
						,description="Wersja_pakietu_do_ktorej_maja_byc_podniesione_procesy"
			) String sNewPackageVersion,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){	
		log.debug("# updateAllProcessesFromVerToVer #");
		// Each call obtains the instance through getInstance at call time rather than holding it
		// in a field of this class.
		UpdateProcessesUtil.getInstance().updateAllProcessesFromVerToVer(
					sPackageId,
					sBasePackageVersion,
					sNewPackageVersion,
					sensitivity,
					simulation,
					ifAllClosed);
		log.debug("# updateAllProcessesFromVerToVer finished #");
	}
	
	/**
	 * Takes no NewVersion, so this class supplies no target version and the choice of target is
	 * left to the delegate.
	 */
	@AdvancedTask(	 name = "Podnoszenie_wszytskich_procesow_z_podanej_wersji_do_mozliwie_najwyzszej_wersji_pakietu"
						,description = "Podnoszenie_wszytskich_procesow_z_podanej_wersji_do_mozliwie_najwyzszej_wersji_pakietu"
						,category = "System"	
						,translator = Translator.I18N)
	public static void updateAllProcessesForVer(
			 @TaskParam(   name = "PackageId"
						,description="Id_pakietu_w_ktorym_maja_byc_podnoszone_procesy"
			) String sPackageId,
			 @TaskParam(   name = "BaseVersion"
						,description="Wersja_pakietu_z_ktorej_maja_byc_podnoszone_procesy"
			) String sBasePackageVersion,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){	
		log.debug("# updateAllProcessesForVer #");
		// Five arguments are forwarded in declaration order, with the base version as the only
		// version bound.
		UpdateProcessesUtil.getInstance().updateAllProcessesForVer(
					sPackageId,
					sBasePackageVersion,
					sensitivity,
					simulation,
					ifAllClosed);
		log.debug("# updateAllProcessesForVer finished #");
	}
	
	/**
	 * Mirrors updateAllProcessesForVer but calls the From delegate; the parameters and their order
	 * are identical.
	 */
	@AdvancedTask(	 name = "Podnoszenie_wszystkich_procesow_od_podanej_wersji_do_mozliwie_najwyzszej_wersji_pakietu"
						,description = "Podnoszenie_wszystkich_procesow_od_podanej_wersji_do_mozliwie_najwyzszej_wersji_pakietu"
						,category = "System"	
						,translator = Translator.I18N)
	public static void updateAllProcessesFromVer(
			 @TaskParam(   name = "PackageId"
						,description="Id_pakietu_w_ktorym_maja_byc_podnoszone_procesy"
			) String sPackageId,
			 @TaskParam(   name = "BaseVersion"
						,description="Wersja_pakietu_od_ktorej_maja_byc_podnoszone_procesy"
			) String sBasePackageVersion,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){	
		log.debug("# updateAllProcessesFromVer #");
		UpdateProcessesUtil.getInstance().updateAllProcessesFromVer(
					sPackageId,
					sBasePackageVersion,
					sensitivity,
					simulation,
					ifAllClosed);
		log.debug("# updateAllProcessesFromVer finished #");
	}
	
	/**
	 * This is the widest selection among the tasks: only the package id limits which processes are
	 * considered, and no version bound is passed.
	 */
	@AdvancedTask(	 name = "Podnoszenie_wszystkich_procesow_do_mozliwie_najwyzszej_wersji_pakietu"
						,description = "Podnoszenie_wszystkich_procesow_do_mozliwie_najwyzszej_wersji_pakietu"
						,category = "System"	
						,translator = Translator.I18N)
	public static void updateAllProcesses(
			 @TaskParam(   name = "PackageId"
						,description="Id_pakietu_w_ktorym_maja_byc_podnoszone_procesy"
			) String sPackageId,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){	
		log.debug("# updateAllProcesses #");
		// The four arguments go through unchanged; the delegate alone determines which processes
		// of the package are eligible and which version they move to.
		UpdateProcessesUtil.getInstance().updateAllProcesses(
					sPackageId,
					sensitivity,
					simulation,
					ifAllClosed);
		log.debug("# updateAllProcesses finished #");
	}
	
	/**
	 * Selects processes by id instead of by package, so there is no PackageId parameter. The ids
	 * arrive as one string, and its TaskParam description says they are comma-separated and must
	 * share one package version; nothing in this method checks that.
	 */
	@AdvancedTask(	 name = "Podnoszenie_konkretnych_procesow_do_podanej_wersji_pakietu"
						,description = "Podnoszenie_konkretnych_procesow_do_podanej_wersji_pakietu"
						,category = "System"	
						,translator = Translator.I18N)
	public static void updateChosenProcessesToVer(
			 @TaskParam(   name = "ProcessesId"
						,description="Id_procesow_podane_po_przecinku_ktore_maja_zostac_podniesione_musza_one_nalezec_do_tej_samej_wersji_pakietu"
			) String sProcessesIds,
			 @TaskParam(   name = "NewVersion"
						,description="Wersja_pakietu_do_ktorej_maja_byc_podniesione_procesy"
			) String sNewPackageVersion,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){	
		log.debug("# updateChosenProcessesToVer #");
		// The id string is forwarded exactly as given, with no splitting, trimming or validation
		// here.
		UpdateProcessesUtil.getInstance().updateChosenProcessesToVer(
					sProcessesIds,
					sNewPackageVersion,
					sensitivity,
					simulation,
					ifAllClosed);
		log.debug("# updateChosenProcessesToVer finished #");
	}
	
	
	
	/**
	 * Uses the same id-based selection as updateChosenProcessesToVer but has no NewVersion
	 * parameter, so the target version comes from the delegate.
	 */
	@AdvancedTask(	 name = "Podnoszenie_konkretnych_procesow_do_mozliwie_najwyzszej_wersji_pakietu"
						,description = "Podnoszenie_konkretnych_procesow_do_mozliwie_najwyzszej_wersji_pakietu"
						,category = "System"	
						,translator = Translator.I18N)
	public static void updateChosenProcesses(
			 @TaskParam(   name = "ProcessesId"
						,description="Id_procesow_podane_po_przecinku_ktore_maja_zostac_podniesione_musza_one_nalezec_do_tej_samej_wersji_pakietu"
			) String sProcessesIds,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){	
		log.debug("# updateChosenProcesses #");
		UpdateProcessesUtil.getInstance().updateChosenProcesses(
					sProcessesIds,
					sensitivity,
					simulation,
					ifAllClosed);
		log.debug("# updateChosenProcesses finished #");
	}
	
	/**
	 * Combines a package id, a single string of process definition ids and a version pair,
	 * narrowing the version-to-version update to the listed definitions.
	 */
	@AdvancedTask(	 name = "Podnoszenie_wszystkich_procesow_dla_danych_definicji_procesow_z_podanej_wersji_do_innej_podanej_wersji_pakietu"
						,description = "Podnoszenie_wszystkich_procesow_dla_danych_definicji_procesow_z_podanej_wersji_do_innej_podanej_wersji_pakietu"
						,category = "System"	
						,translator = Translator.I18N)
	public static void updateChosenDefProcessesForVerToVer(
			 @TaskParam(   name = "PackageId"
						,description="Id_pakietu_w_ktorym_maja_byc_podnoszone_procesy"
			) String sPackageId,
			@TaskParam(   name = "ProcessesDefId"
						,description="Definicje_procesow_podane_po_przecinku_ktore_maja_zostac_podniesione"
			) String sProcessesDef,
			@TaskParam(   name = "BaseVersion"
						,description="Wersja_pakietu_z_ktorej_maja_byc_podnoszone_procesy"
			) String sBasePackageVersion,
			@TaskParam(  name = "NewVersion"
						,description="Wersja_pakietu_do_ktorej_maja_byc_podniesione_procesy"
			) String sNewPackageVersion,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){
		log.debug("# updateChosenDefProcessesForVerToVer #");
		// The delegate receives the definition list first and the package id second, which is the
		// reverse of this method's parameter order. Both are Strings, so swapping them would still
		// compile; keep the order exactly as written.
		UpdateProcessesUtil.getInstance().updateChosenDefProcessesForVerToVer(
				sProcessesDef,
				sPackageId,
				sBasePackageVersion,
				sNewPackageVersion,
				sensitivity,
				simulation,
				ifAllClosed);
		log.debug("# updateChosenDefProcessesForVerToVer finished #");
	}
	
	/**
	 * Takes the same parameters as updateChosenDefProcessesForVerToVer but delegates to the From
	 * variant, so the meaning of BaseVersion follows that delegate.
	 */
	@AdvancedTask(	 name = "Podnoszenie_wszystkich_procesow_dla_danych_definicji_procesow_od_podanej_wersji_do_innej_podanej_wersji_pakietu"
			,description = "Podnoszenie_wszystkich_procesow_dla_danych_definicji_procesow_od_podanej_wersji_do_innej_podanej_wersji_pakietu"
			,category = "System"	
			,translator = Translator.I18N)
	public static void updateChosenDefProcessesFromVerToVer(
			@TaskParam(   name = "PackageId"
						,description="Id_pakietu_w_ktorym_maja_byc_podnoszone_procesy"
			) String sPackageId,
			@TaskParam(   name = "ProcessesDefId"
						,description="Definicje_procesow_podane_po_przecinku_ktore_maja_zostac_podniesione"
			) String sProcessesDef,
			@TaskParam(   name = "BaseVersion"
						,description="Wersja_pakietu_od_ktorej_maja_byc_podnoszone_procesy"
			) String sBasePackageVersion,
			@TaskParam(   name = "NewVersion"
						,description="Wersja_pakietu_do_ktorej_maja_byc_podniesione_procesy"
			) String sNewPackageVersion,
			@TaskParam(   name = "Sensitivity"
						,description="Okresla_jakie_zmiany_sa_dopuszczalne_w_nowej_wersji_pakietu"
			) String sensitivity,
			@TaskParam(   name = "Simulation"
						,description="Okresla_czy_ma_byc_przeprowadzona_tylko_symulacja"
			) boolean simulation,
			@TaskParam(   name = "AllClosed"
						,description="Okresla_czy_procedura_podnoszenia_ma_byc_wykonywana_tylko_jezeli_wszystkie_procesy_sa_zakonczone"
			) boolean ifAllClosed){
		log.debug("# updateChosenDefProcessesFromVerToVer #");
		// Uses the same reversed order as the previous task: definitions first, then the package
		// id, then the versions and flags in declaration order.
		UpdateProcessesUtil.getInstance().updateChosenDefProcessesFromVerToVer(
				sProcessesDef,
				sPackageId,
				sBasePackageVersion,
				sNewPackageVersion,
				sensitivity,
				simulation,
				ifAllClosed);
		// Like every other finish marker, this is logged only after the delegate returns without
		// throwing.
		log.debug("# updateChosenDefProcessesFromVerToVer finished #");
	}
	
	
}
