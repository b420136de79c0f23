/*
 * Keeps single text values keyed by process type name, task type name and field name, found with a
 * three-field equality criteria query. Reads return the first match, and saves update the first
 * match or insert a new row. Together the two methods act as a keyed store with upsert behaviour.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serwis do pobierania i zapisu danych procesu.
 */
@Service("processDataService")
public class ProcessDataServiceImpl extends EditableServiceImpl<ProcessData, Long, ProcessDataDao>
		implements ProcessDataService {

	@SuppressWarnings("unchecked")
	@Autowired
	public void setDao(ProcessDataDao dao) {
		this.dao = dao;
	}

	@Override
	@Transactional
	public String getProcessData(String processTypeName, String taskTypeName, String processFieldName) {
		List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);
		// A missing field reads as an empty string rather than null.
		if (records.isEmpty()){
				return "";
		}
		// If several rows share the key, the first one the query returns is used.
		ProcessData processDataTable = records.get(0);
		return processDataTable.getProcessFieldValue();
	}


	private List<ProcessData> getProcessDataList(String processTypeName, String taskTypeName,
			String processFieldName) {
		final DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);
		dc.add(Restrictions.eq("processTypeName", processTypeName));
		dc.add(Restrictions.eq("taskTypeName", taskTypeName));
		dc.add(Restrictions.eq("processFieldName", processFieldName));

		return this.findByCriteria(dc);
	}

	@Override
	@Transactional
	public void saveProcessData(String processTypeName, String taskTypeName, String processFieldName,
			String processFieldValue) {
		List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);
		// With no row yet a new one is inserted; otherwise only the first match's value changes
		// and any further rows with the same key stay as they are.
		if (records.size() == 0) {
			ProcessData processDataTable = new ProcessData(processTypeName, taskTypeName, processFieldName,
					processFieldValue);
			this.save(processDataTable);
		} else {
			ProcessData processDataTable = records.get(0);
			processDataTable.setProcessFieldValue(processFieldValue);
			this.update(processDataTable);
		}
	}
}
