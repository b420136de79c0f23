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
 * Klasa do przeprowadzenia konwersji danych storage z formatu DB do standardowych
 * szablonów formularzy.
 *
 */
public class StorageFromTemplateConverter extends AbstractAdvancedTask {

	public static final String STORAGE_CATEGORY = "STORAGE";

	/**
	 * @param activityMapping informacja o mappingu nazwy tabeli do procesu i activity
	 * e.g. tableName:simplePatterns:temp_step1:tableName2:anotherPattern:temp_step2
	 * @return info o konwersji danych
	 */
	public String convert(String activityMapping) throws Exception {
		taskLog.info("Rozpoczynam konwertowanie danych...");

		 // sprawdzam mapping tableNames do procesu i activity
		 Map<String, StorageMapping> storageMapping = StorageMapping.parseMapping(activityMapping);
		 taskLog.info("Mapping nazw tabel do zadań: "+storageMapping);

		 // pobieram wypełnione storage
		 List<DynamicTableStorage> storages = DynamicTableStorageManager.getAll();

		 Map<StorageKey, FormTemplateDto> templates = new HashMap<StorageKey, FormTemplateDto>();

		// sortuje aby zapewnić że wypełnione komórki przychodzą w kolejności które nie ma przeskoków
		 sortDynamicTableStorage(storages);

		 for (DynamicTableStorage storage : storages) {
			taskLog.trace("Przetwarzanie wpisu: "+storageToString(storage));

			// tworzę unikalny klucz dla szablonu na podstawie name+user+tabTitle
			StorageKey key = new StorageKey(storage.getStorageName(), storage.getUsername(), storage.getTabTitle());

			// Rows sharing storage name, user and tab title merge into one template; only the
			// first such row sets the default flag and category.
			FormTemplateDto template = templates.get(key);
			// sprawdzam czy istnieje obiekt szablonu
			if (template == null) {
				// tworzę i uzupełniam nowy szablon
				template = new FormTemplateDto();
				template.setName(storage.getStorageName());
				template.setOwner(storage.getUsername());
				template.setCategory(storageCategory(storage));
				template.setDefaultTemplate(storage.getDefaultStorage());
				// Converted templates are always written with version 2.
				template.setVersion(2);
				// The mapping is looked up by table title, so a storage row whose tab title has no
				// triple in activityMapping aborts the whole conversion before anything is saved.
				StorageMapping mapping = storageMapping.get(storage.getTabTitle());
				if (mapping == null) {
					String msg = "Brak mappingu zadania dla tabelki ["+storage.getTabTitle()+"]";
					taskLog.error(msg);
					throw new IllegalArgumentException(msg);
				}
				template.setProcessType(mapping.process);
				template.setActivityType(mapping.activity);

				// dodaj utworzony szablon do mapy
				templates.put(key, template);
			}

			FormTemplateGridDto grid = findGrid(storage.getTabTitle(), template);
			addStorage(storage, grid);
		}


		 // zakończyłem pobieranie danych z bazy i zbiorcze grupowanie danych w obiektach szablonów FormTemplate
		 // teraz pozostaje tylko skopiować te obiekty do bazy

		 taskLog.info("Zakończono przygotowywanie danych - rozpoczynam kopiowanie");

		 FromTemplateService templateService = new FromTemplateService();

		 int done = 0;
		 int size = templates.size();

		 // HashMap iteration order is unspecified, so templates are saved in no fixed order.
		 for (FormTemplateDto templateDto : templates.values()) {
			FormTemplate template = new FormTemplate();

			// tworzę syncra template
			template.setTemplateName(templateDto.getName());
			template.setUserId(templateDto.getOwner());
			template.setCategory(templateDto.getCategory());
			template.setProcessDefId(templateDto.getProcessType());
			template.setActivityDefId(templateDto.getActivityType());
			template.setDefault(templateDto.isDefaultTemplate());
			template.setVersion(templateDto.getVersion());

			// serializujemy formTemplateDto as json
			ObjectMapper mapper = new ObjectMapper();
			template.setData(mapper.writeValueAsString(templateDto));

			taskLog.debug("Kopiowanie szablonu ["+templateDto+"]");
			taskLog.trace("JSON="+template.getData());

			// A failed save is logged and skipped, so the result can report fewer saved templates
			// than built, e.g. "3/5".
			try {
				templateService.save(template);
				done++;
			} catch (Exception e) {
				taskLog.error("ERROR: zapis szablonu ["+templateDto+"] zakończył się błędem", e);
			}
		}

		 String result = "Przetworzono "+done+"/"+size+" szablonów";
		 taskLog.info("Zakończono konwersję danych."+result);

		 return result;
	}

	/**
	 * Zwraca nazwę kategorii tworzoną na podstawie DynamicTableStorage
	 */
	private String storageCategory(DynamicTableStorage storage) {
		// For tab title "Orders" this gives "STORAGE[Orders]".
		return STORAGE_CATEGORY + "[" + storage.getTabTitle() + "]";
	}

	/**
	 * Zwraca Grid o danym title znajdujący się w templatce. Jeżeli takiego nie ma, tworzone
	 * są brakujące struktury danych w szablonie i umieszczony jest tam grid o danej nazwie.
	 * Działanie jest podobne do mkdir -p
	 * @param tableTitle
	 * @param template
	 * @return odnaleziony lub utworzony nowy acz podpięty do szablonu grid
	 */
	private FormTemplateGridDto findGrid(String tableTitle, FormTemplateDto template) {
		// Creates missing lists in place, so the returned grid is always attached to the template.
		List<FormTemplateGridDto> grids = template.getGrids();
		if (grids == null) {
			grids = new ArrayList<>();
			template.setGrids(grids);
		}

		// szukam gridu o danej nazwie
		FormTemplateGridDto templateGrid = null;
		for (FormTemplateGridDto grid : grids) {
			// Titles are compared with equals, so matching is case sensitive; the first grid with
			// that title wins.
			if (tableTitle.equals(grid.getTitle())) {
				templateGrid = grid;
				break;
			}
		}

		// jeżeli nie ma takiego to tworzę nowy i dodaję go do listy
		if (templateGrid == null) {
			templateGrid = new FormTemplateGridDto();
			templateGrid.setTitle(tableTitle);
			grids.add(templateGrid);
		}

		return templateGrid;
	}

	/**
	 * Dodaje wartość komórki z DynamicTableStorage do wiersza gridu szablonu
	 * (numer wiersza liczony od 1, kluczem w wierszu jest id kolumny).
	 */
	private void addStorage(DynamicTableStorage storage, FormTemplateGridDto grid) {
		// Row numbers start at 1; row 0 gives index -1, and rows.get then throws
		// IndexOutOfBoundsException.
		Map<String, Object> row = getGridRow(storage.getRowNumber()-1, grid);
		// A second cell with the same column id in a row overwrites the earlier value.
		row.put(storage.getColumnId(), storage.getCellValue());
	}

	/**
	 * Zwraca w grid pozycje pod danym indeksem. Jeżeli takowa nie istnieje lub pole
	 * w bazie nie istnieje, to zostają utworzone brakujace struktury (podobnie do mkdir -p)
	 * wraz z obiektem pod ostatnim indeksem. Wszystkie obiekty pod indeksami wcześniejszymi
	 * nie istnieją to tworzone są puste mapy reprezentujące rekord wiersza grida.
	 * @param index
	 * @param grid
	 */
	private Map<String, Object> getGridRow(int index, FormTemplateGridDto grid) {
		List<Map<String, Object>> rows = grid.getData();
		// jeżeli wiersze nie istnieją to je tworzę
		if (rows == null) {
			rows = new ArrayList<>();
			grid.setData(rows);
		}

		// jeżeli nie ma wiersza o zadanym indeksie i wszystkich innych wcześniejszych to je dodaję
		if (index >= rows.size()) {
			// Fills gaps with empty rows, e.g. index 2 on an empty list adds three maps, so later
			// rows keep their positions.
			for (int i=rows.size(); i<=index; i++) {
				rows.add(new HashMap<String, Object>());
			}
		}

		// teraz będą zawsze istniały dane pod zadanym indeksem
		return rows.get(index);
	}

	/**
	 * Sortuje DynamicTableStorage po nazwie storage, użytkowniku i tytule tabeli, a następnie
	 * tak aby kolumny przychodzily w kolejnosci od wiersza 1 do n, w ramach wiersza po id kolumny
	 * @param storages
	 */
	private void sortDynamicTableStorage(List<DynamicTableStorage> storages) {
		Collections.sort(storages, new Comparator<DynamicTableStorage>() {
			@Override
			public int compare(DynamicTableStorage o1, DynamicTableStorage o2) {
				// Any null name, user, title or column id throws NullPointerException here.
				int comp = o1.getStorageName().compareTo(o2.getStorageName());
				if (comp == 0) {
					comp = o1.getUsername().compareTo(o2.getUsername());
					if (comp == 0)  {
						comp = o1.getTabTitle().compareTo(o2.getTabTitle());
						if (comp == 0) {
							// Integer comparison avoids the overflow a plain subtraction of row
							// numbers could cause.
							comp = Integer.valueOf(o1.getRowNumber()).compareTo(Integer.valueOf(o2.getRowNumber()));
							if (comp == 0) {
								comp = o1.getColumnId().compareTo(o2.getColumnId());
							}
						}
					}
				}

				return comp;
			}
		});
	}

	/**
	 * Zwraca ciąg znaków na temat DynamicTableStorage, generując dane z pól obiektu
	 */
	private String storageToString(DynamicTableStorage storage) {
		return "id:"+storage.getId()+" storageName:"+storage.getStorageName()+" tabTitle:"+storage.getTabTitle()+" username:"+storage.getUsername()+
				" column:"+storage.getColumnId()+" value:"+storage.getCellValue()+" default:"+storage.getDefaultStorage();
	}

	/**
	 * Klasa kluczy do mapowania szablonu FormTemplateDto na podstawie DynamicTableStorage.
	 * Kluczem jest name+user+tabTitle
	 */
	static class StorageKey {
		private String storageName;
		private String username;
		private String tabTitle;

		/**
		 * Fields are never changed after construction, keeping the hash stable while the key sits
		 * in a HashMap.
		 */
		public StorageKey(String storageName, String username, String tabTitle) {
			super();
			this.storageName = storageName;
			this.username = username;
			this.tabTitle = tabTitle;
		}

		@Override
		public boolean equals(Object obj) {
			// Null fields compare equal to null, matching hashCode, which also accepts nulls.
			if (obj instanceof StorageKey) {
				StorageKey key = (StorageKey) obj;
				return new EqualsBuilder().
						append(storageName, key.storageName).
						append(username, key.username).
						append(tabTitle, key.tabTitle).
						isEquals();
			}
			return false;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(storageName).append(username).append(tabTitle).toHashCode();
		}
	}


	/**
	 * Klasa z informacjami na temat Storage i jego mappingu do procesu i activity.
	 */
	static class StorageMapping {
		private String name;
		private String process;
		private String activity;

		/**
		 * @param name nazwa tabeli
		 * @param process typ procesu
		 * @param activity typ zadania
		 */
		public StorageMapping(String name, String process, String activity) {
			super();
			// Each part must contain non-whitespace text, otherwise Assert throws
			// IllegalArgumentException.
			Assert.hasText(name);
			Assert.hasText(process);
			Assert.hasText(activity);
			this.name = name;
			this.process = process;
			this.activity = activity;
		}

		/**
		 * Całość mappingu parsuje tak. Input musi być podzielony na trójki argumentów tak jak w
		 * przykładzie poniżej.
		 * name1:process1:activity1:name2:process2:activity2
		 *
		 * @param mapping ciąg trójek nazwa:proces:zadanie rozdzielonych dwukropkami
		 * @return mapa nazwy tabeli do mappingu
		 */
		public static Map<String, StorageMapping> parseMapping(String mapping) {
			Map<String, StorageMapping> mappingMap = new HashMap<>();

			String name = null;
			String process = null;
			String activity = null;
			// A trailing incomplete group, e.g. "a:b", is silently dropped because only the third
			// part builds a mapping; a null mapping string throws NullPointerException.
			String[] mappingParts = mapping.split(":");
			for (int i = 0; i < mappingParts.length; i++) {
				int part = i%3;
				switch (part) {
				case 0:
					name = mappingParts[i];
					break;
				case 1:
					process = mappingParts[i];
					break;
				case 2:
					activity = mappingParts[i];
					break;
				}

				// czy jesteście ostatnimi elementami w grupie
				if (part == 2) {
					StorageMapping storageMapping = new StorageMapping(name, process, activity);
					// A repeated table name replaces the earlier triple, so the last one wins.
					mappingMap.put(storageMapping.name, storageMapping);
					// Cleared so each triple starts from nothing.
					activity = process = name = null;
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
