/*
 * Background task that rebuilds per-cell DynamicTableStorage rows into FormTemplate records.
 * convert parses a table-to-process/activity mapping, loads and sorts every storage row, and
 * groups the rows by storage name, user and table title into FormTemplateDto objects. Each DTO's
 * grid holds one column-to-value map per table row. Each DTO is then serialized with Jackson and
 * saved through FromTemplateService. A table with no mapping aborts the run before anything is
 * saved, while a failed save is logged and only lowers the success count in the returned summary.
 */
package com.talrarex.CUF.database.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.cuf.web.dto.form.FormTemplateDto;
import com.valdador.cuf.web.dto.form.FormTemplateGridDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.util.Assert;

/**
 * Klasa zadania konwertuej magazyny i przypisuje je do szablonů formularzy.
 * 
 */
public class StorageFromTemplateConverter extends AbstractAdvancedTask {
	
	/**
	 * Prefix for the category that storageCategory builds from a table title.
	 */
	public static final String STORAGE_CATEGORY = "STORAGE";

	/**
	 * activityMapping is a colon-separated list of table:process:activity triples, e.g.
	 * "T1:P1:A1:T2:P2:A2" maps table T1 to process P1 and activity A1, and T2 to P2 and A2.
	 */
	public String convert(String activityMapping) throws Exception {
		
		taskLog.info("Rozpoczynam konwertowanie danych...");
		//parsowanie mappingu. Nazwa tabeli -> (nazwa_procesu, nazwa_aktywnosci)
		Map<String,StorageMapping> storageMapping = StorageMapping.parseMapping(activityMapping);
		taskLog.info("Mapping nazw tabel do zadań: " + storageMapping);
		
		//pobieranie danych
		List<DynamicTableStorage> storages = DynamicTableStorageManager.getAll();
		// Every (storageName, username, tabTitle) triple gets its own template; this is a HashMap,
		// so templates are saved in no defined order.
		Map<StorageKey, FormTemplateDto> templates = new HashMap<>();
		
		//sortowanie danych
		sortDynamicTableStorage(storages);
		
		//agregowanie wpisów do nowej struktury
		for(DynamicTableStorage storage: storages){
			// Because the list was sorted just above, rows are processed and traced in the
			// comparator's order, and the first table missing a mapping in that order is the one
			// reported.
			taskLog.trace("Przetwarzanie wpisu: " + storageToString(storage));
			
			StorageKey key = new StorageKey(storage.getStorageName(), storage.getUsername(), storage.getTabTitle());
			FormTemplateDto template = templates.get(key);
			// Only the first row of a key sets the template's owner, category, default flag and
			// mapping; later rows for the same key only add cells.
			if(template == null){
				//tworznie nowego szablonu
				template = new FormTemplateDto();
				template.setName(storage.getStorageName());
				template.setOwner(storage.getUsername());
				template.setCategory(storageCategory(storage));
				template.setDefaultTemplate(Boolean.valueOf(storage.getDefaultStorage()));
				template.setVersion(2);
				// Looked up by table title, the first part of each mapping triple.
				StorageMapping mapping = storageMapping.get(storage.getTabTitle());
				
				// Throwing here stops the run before the save loop, so nothing is written for any
				// template.
				if(mapping == null){
					String msg = "Brak mappingu zadania dla tabelki [" + storage.getTabTitle() + "]";
					taskLog.error(msg);
					throw new IllegalArgumentException(msg);
				}
				
				template.setProcessType(mapping.process);
				template.setActivityType(mapping.activity);
				
				templates.put(key, template);
			}
			
			//konwersja struktury grida
			FormTemplateGridDto grid = findGrid(storage.getTabTitle(), template);
			addStorage(storage, grid);
		}
		
		taskLog.info("Zakończono przygotowywanie danych - rozpoczynam kopiowanie");
		//zapis szablonów w DB
		FromTemplateService templateService = new FromTemplateService();
		int done = 0;
		int size = templates.size();
		// Saves are independent; a failure is logged and only leaves done lower than size.
		for(FormTemplateDto templateDto: templates.values()){
			FormTemplate template = new FormTemplate();
			template.setTemplateName(templateDto.getName());
			template.setUserId(templateDto.getOwner());
			template.setCategory(templateDto.getCategory());
			template.setProcessDefId(templateDto.getProcessType());
			template.setActivityDefId(templateDto.getActivityType());
			template.setDefault(templateDto.isDefaultTemplate());
			template.setVersion(templateDto.getVersion());
			
			ObjectMapper mapper = new ObjectMapper();
			// The whole DTO, including its grid rows, is stored as the template's JSON data.
			template.setData(mapper.writeValueAsString(templateDto));
			taskLog.info("Kopiowanie szablonu [" + templateDto + "]");
			taskLog.trace("JSON=" + template.getData());
			try{
				templateService.save(template);
				done++;
			}catch(Exception e){
				taskLog.error("ERROR: zapis szablonu ["+templateDto+"] zakończył się błędem", e);
			}
		}
		
		// E.g. five templates with one failed save give "Przetworzono 4/5 szablonów".
		String result = "Przetworzono " + done + "/" + size + " szablonów";
		taskLog.info("Zakończono konwersję danych."+ result);
		
		return result;
	}
	
	/**
	 * A table titled "Orders" gives the category "STORAGE[Orders]".
	 */
	private String storageCategory(DynamicTableStorage storage) {
		return STORAGE_CATEGORY+"[" + storage.getTabTitle() + "]";
	}

	/**
	 * Returns the grid whose title equals tableTitle, creating the grid list and the grid itself
	 * when they are missing.
	 */
	private FormTemplateGridDto findGrid(String tableTitle, FormTemplateDto template) {
		List<FormTemplateGridDto> grids = template.getGrids();
		if(grids == null){
			grids = new ArrayList<>();
			template.setGrids(grids);
		}
		
		FormTemplateGridDto templateGrid = null;
		for(FormTemplateGridDto grid: grids){
			if(tableTitle.equals(grid.getTitle())){
				templateGrid = grid;
				break;
			}
		}
		
		if(templateGrid == null){
			templateGrid = new FormTemplateGridDto();
			templateGrid.setTitle(tableTitle);
			grids.add(templateGrid);
		}
		
		return templateGrid;
	}

	private void addStorage(DynamicTableStorage storage, FormTemplateGridDto grid) {
		// rowNumber is 1-based, so row 1 maps to index 0; a rowNumber below 1 gives a negative
		// index and rows.get throws.
		Map<String,Object> row = getGridRow(storage.getRowNumber()-1, grid);
		// A second cell with the same columnId in the same row overwrites the first value.
		row.put(storage.getColumnId(), storage.getCellValue());
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getGridRow(int index, FormTemplateGridDto grid) {
		List<Map<String,Object>> rows = grid.getData();
		if(rows == null){
			rows = new ArrayList<>();
			grid.setData(rows);
		}
		
		// Pads the row list with empty maps up to index. With 1 row and index 3, maps are added at
		// 1, 2 and 3, and any row number never seen stays an empty map.
		if(index>=rows.size()){
			for(int i=rows.size();i<=index;i++){
				Map<String,Object> row = new HashMap<>();
				rows.add(row);
			}
		}
		
		return rows.get(index);
	}

	/**
	 * Sortowanie danych magazynów.
	 * 
	 * Kolejność sortowania:
	 * <ul>
	 * <li>storageName</li>
	 * <li>username</li>
	 * <li>tabTitle</li>
	 * <li>rowNumber</li>
	 * <li>columnId</li>
	 * </ul>
	 */
	private void sortDynamicTableStorage(List<DynamicTableStorage> storages) {
		Collections.sort(storages, new Comparator<DynamicTableStorage>() {
			@Override
			public int compare(DynamicTableStorage o1, DynamicTableStorage o2) {
				int comp = o1.getStorageName().compareTo(o2.getStorageName());
				if(comp == 0){
					comp = o1.getUsername().compareTo(o2.getUsername());
					if(comp == 0){
						comp = o1.getTabTitle().compareTo(o2.getTabTitle());
						if(comp == 0){
							// Row numbers compare as integers, so row 10 sorts after row 9 rather
							// than before it as strings would.
							comp = Integer.valueOf(o1.getRowNumber()).compareTo(Integer.valueOf(o2.getRowNumber()));
							if(comp == 0){
								comp = o1.getColumnId().compareTo(o2.getColumnId());
							}
						}
					}
				}
				return comp;
			}
		});
	}
	
	private String storageToString(DynamicTableStorage storage){
		return "id:"+storage.getId()+
		" storageName:"+storage.getStorageName()+
		" tabTitle:"+storage.getTabTitle()+
		" username:"+storage.getUsername()+
		" column:"+storage.getColumnId()+
		" value:"+storage.getCellValue()+
		" default:"+storage.getDefaultStorage()
		;
	}
	
	
	/**
	 * HashMap key for grouping rows into templates. equals and hashCode use the same three fields,
	 * which keeps them consistent, and the builders accept null fields.
	 */
	static class StorageKey{
		private String storageName;
		private String username;
		private String tabTitle;
		
		public StorageKey(String storageName, String username,
				String tabTitle) {
			super();
			this.storageName = storageName;
			this.username = username;
			this.tabTitle = tabTitle;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof StorageKey){
				StorageKey key = (StorageKey)obj;
				return new EqualsBuilder()
					.append(storageName, key.storageName)
					.append(username, key.username)
					.append(tabTitle, key.tabTitle)
					.isEquals();
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return new HashCodeBuilder()
				.append(storageName)
				.append(username)
				.append(tabTitle)
				.toHashCode();
		}
	}
	
	static class StorageMapping{
		private String name;
		private String process;
		private String activity;
		public StorageMapping(String name, String process, String activity) {
			super();
			// Assert.hasText throws IllegalArgumentException for a null, empty or whitespace-only
			// part, so a mapping such as "T1::A1" fails while parsing.
			Assert.hasText(name, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
			Assert.hasText(process, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
			Assert.hasText(activity, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
			this.name = name;
			this.process = process;
			this.activity = activity;
		}
		
		public static Map<String,StorageMapping> parseMapping(String mapping){
			Map<String,StorageMapping> mappingMap = new HashMap<String,StorageMapping>();
			String name = null;
			String process = null;
			String activity = null;
			// split drops trailing empty strings, and a trailing incomplete group such as the "T2"
			// in "T1:P1:A1:T2" never reaches i%3==2, so it is ignored without error.
			String[] mappingParts = mapping.split(":");
			for(int i=0;i<mappingParts.length;i++){
				switch(i%3){
				case 0: name=mappingParts[i]; break; 
				case 1: process=mappingParts[i]; break; 
				case 2: activity=mappingParts[i]; break;
				}
				if(i%3 == 2){
					StorageMapping storageMapping = new StorageMapping(name, process, activity);
					// When a table name appears twice, the later triple replaces the earlier one.
					mappingMap.put(storageMapping.name, storageMapping);
					name = null;
					process = null;
					activity = null;
				}
			}
			return mappingMap;
		}
		
		@Override
		public String toString() {
			return "StorageMapping("+name+","+process+","+activity+")";
		}
	}

}
