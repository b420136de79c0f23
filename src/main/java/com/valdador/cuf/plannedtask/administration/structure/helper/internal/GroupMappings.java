/*
 * Fixed column definitions for user-group rows: the ordered keys "name" and "description", which
 * match the keys buildGroupsMap puts in each map. It also holds the header label for each key and
 * a reverse map from label back to key. The constructor builds all three in a set order.
 * getInstance lazily creates one shared instance. Spring builds its own component through the
 * private constructor, which is a separate object with the same content.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GroupMappings implements StructureMappings {

	private String[] columnNames;
	private Map<String, String> columnMappings;
	private Map<String, String> reverseColumnMappings;
    /**
     * This field is set on the first getInstance call, and every later call returns that same
     * object.
     */
    private static GroupMappings instance;
	
    public static GroupMappings getInstance() {
        if (instance == null) {
            instance = new GroupMappings();
        }
        return instance;
    }
    
	private GroupMappings() {
		initColumnNames();
		// This call must run before initReverseColumnMappings, which iterates columnMappings and
		// would fail on null.
		initColumnMappings();
		initReverseColumnMappings();
	}
	
	private void initReverseColumnMappings() {
		reverseColumnMappings = new HashMap<>();
		for (String key : this.columnMappings.keySet()) {
			// The map is inverted, for example "Opis" maps back to "description". If two keys
			// shared a label, only one would survive.
			reverseColumnMappings.put(this.columnMappings.get(key), key);
		}
	}

	private void initColumnMappings() {
		columnMappings = new HashMap<>();
		columnMappings.put("name", "Nazwa");
		columnMappings.put("description", "Opis");
	}

	private void initColumnNames() {
		columnNames = new String[]{"name", "description"};
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings#getColumnNames()
	 */
	@Override
	public String[] getColumnNames() {
		// The internal array is returned, so a caller's change to it is seen by every user of this
		// instance.
		return columnNames;
	}

	/* (non-Javadoc)
	 * @see com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings#getColumnMappings()
	 */
	@Override
	public Map<String, String> getColumnMappings() {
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
		// Groups define no optional columns, and callers receive null rather than an empty array.
		return null;
	}
}
