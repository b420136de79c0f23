package com.talrarex.util.bpmn;

import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;

import org.apache.log4j.Logger;

/**
 * Controller do obslugi map procesów
 */
public class BPMNController {

	public static Logger log = Logger.getLogger(BPMNController.class);
	private static final String currentActivityMapClass = "com.talrarex.struts.action.bpmn.CurrentActivityMapAction";
	private static final String processSimulationClass = "com.talrarex.struts.action.bpmn.SimulateProcessAction";
	private static final String processPreviewClass = "com.talrarex.struts.action.bpmn.ShowProcessPreviewAction";
	
	private static final String pluginId = "plusworkfloweditor";
	
	/**
	 * Sprawdza, czy mapa procesu jest dostepna i zwraca informacje zwrotna
	 */
	public static boolean isCurrentActivityMapAvailable()
	{
		// Both the action class and the plugin record must be present; the class check runs first
		// and short-circuits, so the plugin lookup is skipped when the class is missing.
		return isClassAvailable(currentActivityMapClass) && isPlusWorkflowEditorInstalled();
	}
	
	/**
	 * Sprawdza, czy mozliwa jest symulacja procesów i zwraca informacje zwrotna
	 */
	public static boolean isProcessSimulationAvailable()
	{
		return isClassAvailable(processSimulationClass) && isPlusWorkflowEditorInstalled();
	}
	
	/**
	 * Sprawdza, czy mozliwy jest podglad draft modelu procesów i zwraca informacje zwrotna
	 */
	public static boolean isProcessPreviewAvailable()
	{
		return isClassAvailable(processPreviewClass) && isPlusWorkflowEditorInstalled();	 
	}
	
	/**
	 * Dynamicznie sprawdza, czy podana klasa jest dostepna w systemie i zwraca informacje zwrotna
	 * @param classPath Pełna nazwa klasy
	 * @return true gdy klasa jest dostepna w systemie, false gdy nie
	 */
	private static boolean isClassAvailable(String classPath) {
		try {
			// Only loads the class to prove it is on the classpath; the instance is discarded. Any
			// ClassNotFoundException means the feature is unavailable and is logged as a warning.
			Class.forName(classPath);
		} catch (ClassNotFoundException cnfe) {
			log.warn("Plus Workflow Editor nie jest zainstalowany. Brak podgladu mapy procesu.");
			return false;
		}
		return true;
	}
	
	/**
	 * Dynamicznie sprawdza, czy Plus Workflow Editor jest zainstalowany w systemie.
	 * Zwraca informacje zwrotna
	 * @return true gdy wtyczka jest dostepna w systemie, false gdy nie
	 */
	private static boolean isPlusWorkflowEditorInstalled()
	{	
		// Availability depends on a stored plugin configuration entry under this id, not on the
		// class alone.
		return PluginConfigurationDAO.getPlugin(pluginId) != null;
	}
}
