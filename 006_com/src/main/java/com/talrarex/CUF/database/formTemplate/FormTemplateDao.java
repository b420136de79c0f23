package com.talrarex.CUF.database.formTemplate;

import java.util.List;

/**
 * Templates are looked up by process, task, form name, type and language; get needs all five,
 * while getDefault needs only process, task and type.
 */
public interface FormTemplateDao 
{
	/**
	 * Takes the same five values that get uses to pick one template.
	 */
	public void setDefault(String processName, String taskName, String formName, String type, String language)throws Exception;
	
	public void save(FormTemplate template)throws Exception;
	
	public void delete(FormTemplate template)throws Exception;

	/**
	 * Zwraca szablon o podanych wartosciach
	 * @param processName
	 * @param taskName
	 * @param formName
	 * @param type
	 * @param language
	 * @throws Exception
	 */
	public FormTemplate get(String processName, String taskName, String formName, String type,String language)throws Exception;
	
	/**
	 * Zwraca domyslny szablon 
	 * @param processName
	 * @param taskName
	 * @param type
	 * @throws Exception
	 */
	public FormTemplate getDefault(String processName, String taskName,String type)throws Exception;
	
	/**
	 * Zwraca wszystkie szablony przypisane do zadania (process, task)
	 * @param processName
	 * @param taskName
	 * @throws Exception
	 */
	public List<FormTemplate> getAll(String processName,String taskName)throws Exception;

	/**
	 * Same as getAll(processName, taskName), with an extra type argument.
	 */
	public List<FormTemplate> getAll(String processName,String taskName,String type)throws Exception;
	
	/**
	 * Zwraca wszystkie szablony, ktore należą do podanego processName lub taskName, ktory ma podaną nazwę formName
	 * @param processName
	 * @param taskName
	 * @param formName
	 * @param type
	 * @throws Exception
	 */
	public List<FormTemplate> findByAny(String processName, String taskName,String formName, String type)throws Exception;
}
