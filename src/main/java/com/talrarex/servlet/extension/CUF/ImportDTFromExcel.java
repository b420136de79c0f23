/*
 * Imports the first sheet of an uploaded Excel file as table rows and returns them in a
 * JsonMessage. The optional JSON parameters columns and columnsToImport shape how ExcelReader
 * reads the sheet. Every header in the required headers list must be present, or the request ends
 * with an error message. When both processId and activityId are given, the rows go through the
 * data-chooser auto-mappings before they are returned. Every outcome, including failures, is
 * written as JSON with a success flag rather than an HTTP error status.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.CUF.util.extension.ServletFile;
import com.talrarex.CUF.util.extension.ServletTools;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.ExcelReader;
import com.valdador.cuf.io.office.model.DuplicatedColumnException;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.automapping.AutoMappingExecutor;
import com.valdador.pwfl.workflow.form.datachooser.automapping.AutoMappingExecutorConfig;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ImportDTFromExcel extends HttpServlet {

	public static Logger log = Logger.getLogger(ImportDTFromExcel.class);
	private static final long serialVersionUID = 1L;

	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		doGet(request, response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.debug("************************* ExportTable Servlet ****************************");
		log.debug("Params:");
		JsonMessage jm = new JsonMessage();
		ObjectMapper om = new ObjectMapper();
		resp.setContentType("text/html;charset=UTF-8");
		try {
			// The uploaded file is taken from the multipart parameters under the key "file". The
			// other settings are read with getParameter.
			Map<String, Object> params = ServletTools.getParametersFromMultiPart(req);
			String processId = req.getParameter("processId");
			String activityId = req.getParameter("activityId");
			List<String> headers = readHeaders(req.getParameter("headers"));
			String columnsJson = req.getParameter("columns");
			// Each JSON parameter is optional. An absent one stays null and is passed on as null,
			// which leaves ExcelReader and the auto-mapping config with their own defaults.
			Map<String,String> columns = columnsJson == null ? null : om.readValue(columnsJson, new TypeReference<Map<String,String>>(){});
			String columnsToImportJson = req.getParameter("columnsToImport");
			List<String> columnsToImport = columnsToImportJson == null ? null : om.readValue(columnsToImportJson, new TypeReference<List<String>>(){});
			String dataChoosersWithSuspendedAutomappingsJson = req.getParameter("dataChoosersWithSuspendedAutomappings");
			Set<String> dataChoosersWithSuspendedAutomappings = dataChoosersWithSuspendedAutomappingsJson == null ? null : om.readValue(dataChoosersWithSuspendedAutomappingsJson, new TypeReference<Set<String>>(){});
			// parseBoolean gives false for an absent value or anything other than "true", ignoring
			// case.
			boolean override = Boolean.parseBoolean(req.getParameter("override"));
			ServletFile sf = (ServletFile) params.get("file");
			ExcelReader er = new ExcelReader();
			// This must be set before readFirstSheet. isSemicolonPresentInValues is read only
			// after the sheet has been parsed.
			er.setReplaceSemicolons(true);
			SheetDefinition sheet = er.readFirstSheet(sf.getInputStream(), columns == null ? null : new ExcelHeadersMappings(columns), 
					columnsToImport == null ? null : columnsToImport);
			// Headers are matched exactly, including case. The first required header not found
			// ends the request. For example, required ["A","B"] against sheet headers ["A","C"]
			// reports "B".
			for (String requiredHeader : headers) {
				boolean found = false;
				for (String header : sheet.getHeaders()) {
					if (header.equals(requiredHeader)) {
						found = true;
						break;
					}
				}
				if (!found) {
					jm.setSuccess(false);
					jm.setErrorMsg("Niepoprawne nagłówki. Plik nie zawiera kolumny o nagłówku: " + requiredHeader);
					String json = om.writeValueAsString(jm);
					resp.getWriter().print(json);
					resp.getWriter().close();
					return;
				}
			}
			List<Map<String, Object>> data = sheet.getData();
			// Auto-mapping may return a different list, so the reassigned value is what gets sent
			// back.
			data = applyDataChooserMappings(data, override, dataChoosersWithSuspendedAutomappings, processId, activityId);
			jm.setData(data);
			if (er.isSemicolonPresentInValues()) {
				jm.setMessage(MessageHelper.getMessage("semicolonsReplaced"));
			}
			// Date cells in the returned rows are written as yyyy-MM-dd strings.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			om.setDateFormat(df);
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
			return;
		} catch (DuplicatedColumnException e) {
			log.error(e, e);
			jm.setSuccess(false);
			jm.setErrorMsg("Niepoprawne nagłówki. Plik zawiera zduplikowaną kolumnę o nagłówku: " + e.getHeader());
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
		} catch (CUFServiceException e) {
			log.error(e, e);
			jm.setSuccess(false);
			jm.setErrorMsg(e.getMessage());
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
		} catch (Exception e) {
			log.error(e, e);
			jm.setSuccess(false);
			jm.setErrorMsg("Nieznany błąd");
			String json = om.writeValueAsString(jm);
			resp.getWriter().print(json);
			resp.getWriter().close();
		}
	}
	
	/**
	 * The value arrives URL-encoded, so it is decoded as UTF-8 before being parsed as a JSON array
	 * of strings.
	 */
	private List<String> readHeaders(String sHeaders) throws JsonParseException, JsonMappingException, IOException {
		log.debug("headers before decode: " + sHeaders);
		sHeaders = URLDecoder.decode(sHeaders, "UTF-8");		
		log.debug("headers after decode: " + sHeaders);
		ObjectMapper om = new ObjectMapper();
        return om.readValue(sHeaders, new TypeReference<List<String>>(){});
	}
	
	/**
	 * Applies the auto-mappings only when both processId and activityId are non-blank. Otherwise
	 * the imported rows come back as they were. The executor comes from the Spring context, so
	 * this needs a running application context.
	 */
	private List<Map<String, Object>> applyDataChooserMappings(List<Map<String, Object>> importedData, boolean override, 
			Set<String> dataChoosersWithSuspendedAutomappings, String processId, String activityId) {
		if (!StringUtils.isBlank(processId) && !StringUtils.isBlank(activityId)) {
			AutoMappingExecutor autoMappingExecutor = SpringContext.getBean(AutoMappingExecutor.class);
			AutoMappingExecutorConfig config = new AutoMappingExecutorConfig(importedData, processId, activityId);
			config.setOverrideCurrentGridValues(override);
			config.setDataChoosersWithSuspendedAutomappings(dataChoosersWithSuspendedAutomappings);
			return autoMappingExecutor.applyDataChoosersAutoMappings(config).getData();
		} else {
			return importedData;
		}
	}
	
	/**
	 * Adapts the client's columns map to the StructureMappings that ExcelReader uses. It also
	 * supplies the inverse map and the key list, and turns off column validation.
	 */
	class ExcelHeadersMappings implements StructureMappings {

		private Map<String, String> reverseMappings; // wartosc -> klucz
		private Map<String, String> mappings; // klucz -> wartosc
		private String[] columnNames;
		
		public ExcelHeadersMappings(Map<String,String> mappings) {
			this.mappings = mappings;
			reverseMappings = resolveReverseMappings();
			columnNames = resolveColumnNames();
		}
		
		private Map<String, String> resolveReverseMappings() {
			// Swaps keys and values, for example {"k":"v"} becomes {"v":"k"}. Collectors.toMap
			// throws IllegalStateException if two keys share a value, and the generic handler
			// reports that.
			return mappings.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
		}
		
		private String[] resolveColumnNames() {
			// Column names are the map's keys in its iteration order.
			return mappings.keySet().toArray(new String[]{});
		}

		@Override
		public String[] getColumnNames() {
			return columnNames;
		}

		@Override
		public Map<String, String> getColumnMappings() {
			return mappings;
		}

		@Override
		public Map<String, String> getReverseColumnMappings() {
			return reverseMappings;
		}

		@Override
		public String[] getOptionalColumns() {
			return null;
		}

		@Override
		public boolean shouldValidateColumns() {
			return false;
		}
	}
}
