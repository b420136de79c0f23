package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/** Reads the rows of a text file for a virtual table: one row a line, cells separated by ';' in the order of the columns. */
public class TablesImporter {

	private static final String SEPARATOR = ";";

	/** The records of the lines left in the reader (after the header line), numbered from 1; extra cells are dropped. */
	public ArrayList<Record> getRecords(BufferedReader reader, ArrayList<Column> columns) throws IOException {
		ArrayList<Record> records = new ArrayList<Record>();
		String line;
		int row = 1;
		while ((line = reader.readLine()) != null) {
			String[] cells = line.split(SEPARATOR, -1);
			Record record = new Record(row++);
			for (int i = 0; i < columns.size() && i < cells.length; i++) {
				Column column = columns.get(i);
				record.setValue(column.getId(), cells[i], column.getType().getId());
			}
			records.add(record);
		}
		return records;
	}
}
