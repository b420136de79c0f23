package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.dataFileSync.ListConf;
import com.talrarex.CUF.database.dataFileSync.ListConfManager;
import com.talrarex.CUF.util.extension.DBService;
import com.talrarex.CUF.util.extension.ExcelWriter;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

/**
 * Klasa obslugujaca zadanie zaplanowane eksportu danych z bazy danych do pliku XLS
 *
 */
public class ExportDBTableToXls {
	/**
	 * Scheduled task that writes the rows of the table behind a data list definition to an XLS
	 * file.
	 */
	private Logger log = Logger.getLogger(ExportDBTableToXls.class);
	/**
	 * Metoda zrzucajaca zawartosc tabeli okreslonej w definicji listy danych do pliku XLS
	 * lokacji podanej w parametrze metody
	 * @param configName - nazwa definicji listy danych
	 * @param filePath - lokalizacja pliku xls do utworzenia
	 * @throws HibernateException
	 * @throws Exception
	 */
	@AdvancedTask(name = "exportDBTableToXls",
            description = "exportDBTableToXls_desc",
            cancelable = false, translator = AdvancedTask.Translator.I18N)
	@Deprecated(since = "4.2", forRemoval = true)
	public void exportToXls(
            @TaskParam(name = "advancedTask.paramName.configurationName", description = "advancedTask.paramDesc.configurationName")
            String configName
            , @TaskParam(name = "path_to_excel_file", description = "path_to_excel_file")
            String filePath ) throws HibernateException, Exception{

		ListConf lc = ListConfManager.getListConfByName(configName);
		String tableName = lc.getTableName();
		String[] types = lc.getColumnsTypesTab();
		String[] cols = lc.getColumnsTab();
		// Types and column names are paired by index, so the types array must be at least as long
		// as the columns array.
		Map<String, Class<?>> excelTypes = convertTypes(types,cols);
		DBService dbs = new DBService();
		List<Map<String,Object>> data = dbs.getDataFromTable(tableName);
		ExcelWriter ew = new ExcelWriter();
		File file = new File(filePath);
		// Opening the stream creates or truncates the target file before any data has been read
		// into the sheet.
		FileOutputStream fos = new FileOutputStream(file);
		ew.setExtension("xls");
		ew.setHeaders(cols);

		//jesli nie sa dawane typy danych - pominac te linie kodu
		ew.setExcelTypes(excelTypes);
		ew.generateExcel( data, fos );
	}

	/**
	 * Metoda przeksztalcajaca typy danych kolumn pobrane z konfiguracji na typy danych rozpoznawane przez klase ExcelWriter
	 * @param types
	 * @param cols
	 * @return
	 */
	private Map<String, Class<?>> convertTypes( String[] types, String[] cols ){
		// Only the exact, case-sensitive values "integer", "float" and "timestamp" get a typed
		// column; any other type becomes String. If a column name is duplicated, the later entry
		// wins.
		Map<String, Class<?>> exTypes = new HashMap<String, Class<?>>(  );
		for( int i = 0; i < cols.length; i++ ){
			if( types[i].equals( "integer" ) ){
				exTypes.put( cols[i], Integer.class );
			}else if( types[i].equals( "float" ) ){
				exTypes.put( cols[i], Double.class );
			}else if( types[i].equals( "timestamp" ) ){
				exTypes.put( cols[i], Date.class );
			}else{
				exTypes.put( cols[i], String.class );
			}
		}
		return exTypes;
	}
}
