package com.talrarex.CUF.database.formTemplate;

import java.util.List;

/*
 * Interfejs do obiektu przechowuj¹cego informacjê o wzorcu formatki
 */
public interface FormTemplateDao {

	/*
	 * Wpisuje wzorzec formatki do bazy jako wzorzec domyœlny
	 */
	public abstract void setDefault( String processName, String taskName, String formName , String userName, String language) throws Exception;
	
	/*
	 * Zapis wzorca formatki 
	 */
	public abstract void save(FormTemplate formtemplate) throws Exception;
	
	/*
	 * Usuniêcie wzorca formatki
	 */
	public abstract void delete(FormTemplate formtemplate) throws Exception;
	
	/*
	 * Wyci¹gniêcie z bazy danych wzorca na konkretn¹ formatkê dla konkretnego u¿ytkownika
	 */
	public abstract FormTemplate get( String processName, String taskName, String formName , String userName, String language) throws Exception;
	
	/*
	 * Wyci¹gniêcie z bazy danych wzorca domyœlnego
	 */
	public abstract FormTemplate getDefault(String processName, String taskName, String formName ) throws Exception;
	
	/*
	 * Wyci¹gniêcie z bazy wszystkich wzorców dla danego procesu i aktywnoœci
	 */
	public abstract List<FormTemplate> getAll(String processName, String taskName) throws Exception;
	
	/*
	 * Wyci¹gniêcie z bazy wszystkich wzorców dla danego procesu, aktywnoœci i formatki
	 */
	public abstract List<FormTemplate> getAll(String processName, String taskName, String formName) throws Exception;

	
	/*
	 * Wyci¹gniêcie z bazy wszystkich wzorów do formatki dla danego u¿ytkownika
	 */
	public abstract List<FormTemplate> findByAny(String processName, String taskName, String formName,  String userName ) throws Exception;	
	
	
	
}
