/*
 * Supplies fixed sample data for the task tree, history grid and task detail views through one
 * class that implements all three interfaces, and every method ignores its params map. The
 * field-name arrays and the column lists use the same keys as the row maps, so each column finds
 * its value by key.
 */
package com.talrarex.CUF.util.extension.historyTree.test;

import com.talrarex.CUF.util.extension.historyTree.HistoryGrid;
import com.talrarex.CUF.util.extension.historyTree.TaskDetails;
import com.talrarex.CUF.util.extension.historyTree.TaskTree;
import com.talrarex.CUF.util.extension.historyTree.TreeColumn;
import com.talrarex.CUF.util.extension.historyTree.TreeData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryImpl implements TaskTree,HistoryGrid,TaskDetails{
	

	
	@Override
	public String[] getFields() {
		// The order here matches getColumns, and each name is a key that testData puts into every
		// row.
		return new String[]{"name","startDate","endDate","owner"};
	}

	@Override
	public List<TreeColumn> getColumns() {
		List<TreeColumn> cols = new ArrayList<TreeColumn>();
		cols.add(new TreeColumn("name","Nazwa zadania"));
		cols.add(new TreeColumn("startDate","Data początkowa"));
		cols.add(new TreeColumn("endDate","Data końcowa"));
		cols.add(new TreeColumn("owner","Właściciel"));
		return cols;
	}

	@Override
	public List<TreeData> getData(Map<String, Object> params) {
		
		

		
		// Rows are returned flat and nesting comes only from parentId, so td3 with parent "1" sits
		// under td1, giving Zad1 with child Zad1a, then Zad2 at the top level.
		List<TreeData> list = new ArrayList<TreeData>();
		TreeData td1 = new TreeData();
		td1.setId("1");
		td1.setData(testData("Zad1"));
		TreeData td2 = new TreeData();
		td2.setId("2");
		td2.setData(testData("Zad2"));
		
		TreeData td3 = new TreeData();
		td3.setData(testData("Zad1a"));
		td3.setId("3");
		td3.setParentId("1");
		
		list.add(td1);
		list.add(td2);
		list.add(td3);
		
		
		
		return list;
	}
	
	/**
	 * Builds one row map, and both dates are taken at call time, so each call gives fresh
	 * timestamps.
	 */
	public Map<String,Object> testData(String name) {
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("name", name);
		data.put("startDate", new Date());
		data.put("endDate", new Date());
		data.put("owner", "asdsada");
		
		return data;
	}


	@Override
    public List<?> getHistoryData(Map<String, Object> params) {
		// Each row map holds exactly the keys returned by getHistoryFields.
		List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
		
		Map<String,Object> r1 = new HashMap<String,Object>();
		r1.put("owner","Jan Kowalski");
		r1.put("date", new Date());
		r1.put("comment", "Komentrazzdas");
		
		Map<String,Object> r2 = new HashMap<String,Object>();
		r2.put("owner","Adam Nowak");
		r2.put("date", new Date());
		r2.put("comment", "Komentrazasdaszdas");
		
		data.add(r1);
		data.add(r2);
	    return data;
    }

	@Override
    public String[] getHistoryFields() {
	    return new String[]{"owner","date","comment"};
    }

	

	@Override
    public List<TreeColumn> getHistoryColumns() {
		List<TreeColumn> cols = new ArrayList<TreeColumn>();
		cols.add(new TreeColumn("owner","Właściciel"));
		cols.add(new TreeColumn("date","Data"));
		cols.add(new TreeColumn("comment","Komentarz"));
		
		return cols;
	    
    }

	@Override
    public Map<String, Object> getDetails(Map<String, Object> params) {
		// The keys here do not follow getFields or getHistoryFields.
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("Właścicile", "Jan Kowalski");
		data.put("Data", new Date());
		data.put("asdasd", "dada");
		return data;
    }


	
}
