package com.talrarex.util.virtualtables;

/** The columns of the virtual tables, by table id and column id. */
public final class VColumn {

	private VColumn() {
	}

	public static boolean exists(String tableId, String columnId) {
		return VtJdbc.exists("select 1 from vt_columns where table_id = ? and id = ?", tableId, columnId);
	}

	/** Deletes the column with its cells; whether it existed. */
	public static boolean delete(String tableId, String columnId) {
		VtJdbc.update("delete from vt_values where table_id = ? and column_id = ?", tableId, columnId);
		return VtJdbc.update("delete from vt_columns where table_id = ? and id = ?", tableId, columnId) > 0;
	}

	/** Deletes the columns with their cells; how many were deleted. */
	public static int delete(String tableId, String[] columnIds) {
		int deleted = 0;
		if (columnIds == null) {
			return 0;
		}
		for (String id : columnIds) {
			if (delete(tableId, id)) {
				deleted++;
			}
		}
		return deleted;
	}
}
