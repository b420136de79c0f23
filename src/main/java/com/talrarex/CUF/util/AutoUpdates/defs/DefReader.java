package com.talrarex.CUF.util.AutoUpdates.defs;

import com.talrarex.util.form.autoupdate.DataSource;
import com.talrarex.util.form.autoupdate.Definition;
import com.talrarex.util.form.autoupdate.Destination;

import java.util.List;

/**
 * Reads auto-update definitions by id and language, as used by the StandardAutoUpdateDef classes
 * in this package.
 */
public interface DefReader {

	/**
	 * odczytuje definicje automatycznej aktualizacji
	 * @param sId
	 * @param sLanguage
	 */
	public abstract Definition getDefinition(String sId,String sLanguage);

	/**
	 * zwraca zrodla danych
	 * @param sId
	 * @param sLanguage
	 */
	public abstract List<DataSource> getDataSources(String sId,String sLanguage);

	/**
	 * zwraca docelowe lokalizacje informacji
	 * @param sId
	 * @param sLanguage
	 */
	public abstract List<Destination> getDestinations(String sId,String sLanguage);
}
