package com.talrarex.util.virtualtables;

/** The virtual tables themselves, by id. */
public final class VTable {

	private VTable() {
	}

	public static boolean exists(String tableId) {
		return VtJdbc.exists("select 1 from vt_tables where id = ?", tableId);
	}

	/** Removes every row of the table; its columns stay. */
	public static void clearTableValues(String tableId) {
		VtJdbc.update("delete from vt_values where table_id = ?", tableId);
		VtJdbc.update("update vt_tables set row_count = 0 where id = ?", tableId);
	}

	/** Deletes the tables with their columns and rows; how many tables were deleted. */
	public static int delete(String[] tableIds) {
		int deleted = 0;
		if (tableIds == null) {
			return 0;
		}
		for (String id : tableIds) {
			VtJdbc.update("delete from vt_values where table_id = ?", id);
			deleted += VtJdbc.update("delete from vt_tables where id = ?", id);
		}
		return deleted;
	}
}
