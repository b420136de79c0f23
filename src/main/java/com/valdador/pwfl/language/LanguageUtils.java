package com.valdador.pwfl.language;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Names shown to the user in the user's language: process names from the process package's
 * translations, and the labels of the workflow engine's process and activity states.
 */
public final class LanguageUtils {

	/** The token a process name holds in place of the translated name mask. */
	public static final String PROCESS_NAME_MASK = "process_name_mask";

	private static final String[] STATE_NAMES = { "open.running", "open.not_running.not_started",
			"open.not_running.suspended", "closed.completed", "closed.terminated", "closed.aborted" };

	private static final String[] PROCESS_STATE_LABELS = { "Uruchomiony", "Oczekujacy_na_uruchomienie", "Zawieszony",
			"Zakonczony", "Przerwany", "Anulowany" };

	private static final String[] ACTIVITY_STATE_LABELS = { "Uruchomione", "Oczekujace_na_uruchomienie", "Zawieszone",
			"Zakonczone", "Przerwane", "Anulowane" };

	/**
	 * Object ids of the engine's state rows: process states are 1000000, 1000002, ... and activity
	 * states 1000001, 1000003, ..., in the order of {@link #STATE_NAMES}.
	 */
	private static final int FIRST_STATE_OID = 1000000;

	private LanguageUtils() {
	}

	/** The translated name of the process, in the default language. */
	public static String getProcessName(String processName, String processDefId) {
		return getProcessName(new I18Nxpdl(), processName, processDefId);
	}

	/**
	 * The translated name of the process definition. A name that holds {@link #PROCESS_NAME_MASK}
	 * keeps its own text and gets only that token replaced by the translated mask.
	 */
	public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefId) {
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
		if (processName != null && processName.contains(PROCESS_NAME_MASK)) {
			String mask = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).forProcessNameMask().getKey());
			return processName.replace(PROCESS_NAME_MASK, mask);
		}
		return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).getKey());
	}

	/**
	 * The label of a state given by name ("open.running", ...) or by the engine's state object id
	 * (as text). An unknown state is returned as given.
	 */
	public static String changeStateName(String state, boolean process) {
		if (state == null) {
			return null;
		}
		String trimmed = state.trim();
		if (!trimmed.isEmpty() && trimmed.chars().allMatch(Character::isDigit)) {
			return changeStateName(Integer.parseInt(trimmed), process);
		}
		for (int i = 0; i < STATE_NAMES.length; i++) {
			if (STATE_NAMES[i].equals(trimmed)) {
				return label(i, process);
			}
		}
		return state;
	}

	/** The label of the state whose engine object id is given; an unknown id is returned as text. */
	public static String changeStateName(int stateOid, boolean process) {
		int offset = stateOid - FIRST_STATE_OID - (process ? 0 : 1);
		if (offset >= 0 && offset % 2 == 0 && offset / 2 < STATE_NAMES.length) {
			return label(offset / 2, process);
		}
		return String.valueOf(stateOid);
	}

	private static String label(int index, boolean process) {
		return MessageHelper.getMessage(process ? PROCESS_STATE_LABELS[index] : ACTIVITY_STATE_LABELS[index]);
	}
}
