/*
 * Fixed column definitions for organizational-unit rows. The ordered keys name, symbol,
 * higherOrgUnit and directorPosition are the same keys buildOrgUnitsMap writes into each map. The
 * constructor fills the key array, then the key-to-label map, then the label-to-key map built from
 * it. getInstance lazily creates one shared instance. The component Spring creates through the
 * private constructor is a separate object with identical content.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class OrgUnitMappings implements StructureMappings {

	private String[] columnNames;
	private Map<String, String> columnMappings;
	private Map<String, String> reverseColumnMappings;
    private static OrgUnitMappings instance;
	
    public static OrgUnitMappings getInstance() {
        if (instance == null) {
            instance = new OrgUnitMappings();
        }
        return instance;
    }
    
	private OrgUnitMappings() {
		initColumnNames();
		// This must come before initReverseColumnMappings, which reads columnMappings.
		initColumnMappings();
		initReverseColumnMappings();
	}
	
	private void initReverseColumnMappings() {
		reverseColumnMappings = new HashMap<>();
		for (String key : this.columnMappings.keySet()) {
			// For example, "Jednostka nadrzędna" maps back to "higherOrgUnit", so a header label
			// can be resolved to its key. Labels must stay unique, or one key is lost.
			reverseColumnMappings.put(this.columnMappings.get(key), key);
		}
	}

	private void initColumnMappings() {
		columnMappings = new HashMap<>();
		columnMappings.put("name", "Nazwa");
		columnMappings.put("symbol", "Symbol");
		columnMappings.put("higherOrgUnit", "Jednostka nadrzędna");
		columnMappings.put("directorPosition", "Stanowisko kierownicze");
	}

	private void initColumnNames() {
		// The array order fixes the column order, while the HashMaps carry no order.
		columnNames = new String[]{"name", "symbol", "higherOrgUnit", "directorPosition"};
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings#getColumnNames()
	 */
	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings#getColumnMappings()
	 */
	@Override
	public Map<String, String> getColumnMappings() {
		// The live map is returned, so changes made through it also change what
		// getReverseColumnMappings was built from for later users.
		return columnMappings;
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings#getReverseColumnMappings()
	 */
	@Override
	public Map<String, String> getReverseColumnMappings() {
		return reverseColumnMappings;
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings#getOptionalColumns()
	 */
	@Override
	public String[] getOptionalColumns() {
		// Every org-unit column is treated as required here, and callers must handle the null
		// return.
		return null;
	}
}
