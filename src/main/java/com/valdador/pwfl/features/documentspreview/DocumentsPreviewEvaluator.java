/*
 * Enriches a list of search results in place with previews of their stored documents.
 * attachDocumentsToSearchResults walks the results, and getDocuments turns the files that
 * findFiles loads through the file finder into previews. The previews are appended to each
 * result's variables as one extra entry.
 */
package com.valdador.pwfl.features.documentspreview;

import com.google.common.collect.Lists;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DocumentsPreviewEvaluator {

	
	/**
	 * Obtained once when the evaluator is built and reused for every result.
	 */
	private final FileFinder fileFinder = FinderFactory.getFileFinder();
	
	
	private AdvanceVariableForm variable;
	private List<AdvanceSearchResult> searchResults;
	
	
	public DocumentsPreviewEvaluator(AdvanceVariableForm variable, List<AdvanceSearchResult> searchResults) {
		this.variable = variable;
		this.searchResults = searchResults;
	}
	
	
	public void attachDocumentsToSearchResults() {
		for(AdvanceSearchResult searchResult : searchResults) {
			String processId = searchResult.getProcessId();
			String activityId = searchResult.getActivityId();
			// Only results whose link contains ProcesActivity.do get previews built with the
			// information flag set, and all documents of one result share that flag.
			boolean attachInformation = searchResult.getSearchLink().contains("ProcesActivity.do");
			List<DocumentPreview> documents = getDocuments(processId, activityId, attachInformation);
			DocumentsPreview documentsPreview = new DocumentsPreview(documents);
			
			// Dodajemy preview dokumentów do naszego rezultatu ze searcha
			AdvanceSearchResult.AdvanceVariable addition = searchResult.new AdvanceVariable("process-search-documents-preview", "");
			addition.setParameter(documentsPreview);
			// Every appended entry takes its position from the variable given to the constructor,
			// so all results place the preview at the same spot.
			addition.setPosition(variable.getPosition());
			searchResult.getAlVariables().add(addition);
		}
	}


	private List<DocumentPreview> getDocuments(String processId, String activityId, boolean attachInformation) {
		List<DocumentPreview> documentsDto = Lists.newArrayList();
		List<WfFile> files = findFiles(processId, activityId);
		for(WfFile file : files) {
			DocumentPreview documentPreview = new DocumentPreview(file, processId, activityId, attachInformation);
			documentsDto.add(documentPreview);
		}
		return documentsDto;
	}


	private List<WfFile> findFiles(String processId, String activityId) {
		List<WfFile> files = Lists.newArrayList();
		// A null, empty or whitespace-only activity id selects the documents of the whole process;
		// otherwise only those of that activity are loaded, with the same attribute array in both
		// calls.
		if (StringUtils.isBlank(activityId)) {
			files = fileFinder.getDocumentsFromProcess(processId, new String[]{"documentClass"});
		} else {
			files = fileFinder.getDocumentsFromActivity(processId, activityId, new String[]{"documentClass"});
		}
		return files;
	}
	
}
