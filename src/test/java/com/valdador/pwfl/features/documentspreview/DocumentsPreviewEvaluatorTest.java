/*
 * Runs the evaluator over two search results while a proxy FileFinder is installed as the
 * fileFinder bean. The proxy answers the process and activity document lookups with fixed files
 * and fails on any other call. The test then reads the preview that each result received as its
 * first variable, and checks the document count, the file names and the links. The bean is
 * installed before each test and closed after it.
 */
package com.valdador.pwfl.features.documentspreview;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The documents column of the advanced search: each result gets the documents of its process, or
 * of its activity when it has one, and a result that opens an activity links them in its context.
 */
public class DocumentsPreviewEvaluatorTest {

    private TestBeans beans;

    @Before
    public void setUp() {
        // A dynamic proxy answers only the two lookups the evaluator is meant to make; any other
        // method throws and so fails the test.
        FileFinder files = (FileFinder) Proxy.newProxyInstance(FileFinder.class.getClassLoader(),
                new Class<?>[] { FileFinder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getDocumentsFromProcess")) {
                        return Arrays.asList(file(1L, "contract.pdf"), file(2L, "annex.pdf"));
                    }
                    if (method.getName().equals("getDocumentsFromActivity")) {
                        return Collections.singletonList(file(3L, "invoice.pdf"));
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // The returned handle is kept so tearDown can close it after each test.
        beans = TestBeans.install("fileFinder", files);
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    public void attachesTheProcessOrActivityDocumentsToEachResult() {
        // An empty activity id, so this result should receive the two process documents.
        AdvanceSearchResult process = result("p1", "", "ShowProcess.do?processId=p1");
        // This result has an activity, so it should receive the single activity document, with a
        // link that carries the process and activity context.
        AdvanceSearchResult activity = result("p2", "a2", "ProcesActivity.do?processId=p2&activityId=a2");
        AdvanceVariableForm column = new AdvanceVariableForm();
        // The column's position is copied onto the variable added to each result, as the last
        // assertion checks with "4".
        column.setPosition("4");

        new DocumentsPreviewEvaluator(column, Arrays.asList(process, activity)).attachDocumentsToSearchResults();

        List<DocumentPreview> ofProcess = preview(process).getDocuments();
        assertEquals(2, ofProcess.size());
        // Process result: the link is only the encoded id of file 1, with nothing appended.
        assertEquals("ShowFile.do?fileName=" + Tools.encodeStringBase64("1"), ofProcess.get(0).getLink());
        List<DocumentPreview> ofActivity = preview(activity).getDocuments();
        assertEquals(1, ofActivity.size());
        assertEquals("invoice.pdf", ofActivity.get(0).getFileName());
        // Activity result: the encoded id of file 3, followed by the processId and activityId
        // taken from the result.
        assertEquals("ShowFile.do?fileName=" + Tools.encodeStringBase64("3") + "&processId=p2&activityId=a2",
                ofActivity.get(0).getLink());
        assertEquals("4", activity.getAlVariables().get(0).getPosition());
    }

    private static DocumentsPreview preview(AdvanceSearchResult result) {
        // Expects the preview to be the first variable of the result and checks its name before
        // casting its parameter.
        AdvanceSearchResult.AdvanceVariable v = result.getAlVariables().get(0);
        assertEquals("process-search-documents-preview", v.getName());
        return (DocumentsPreview) v.getParameter();
    }

    private static AdvanceSearchResult result(String processId, String activityId, String link) {
        AdvanceSearchResult r = new AdvanceSearchResult();
        r.setProcessId(processId);
        r.setActivityId(activityId);
        r.setSearchLink(link);
        return r;
    }

    private static WfFile file(Long id, String name) {
        WfFile f = new WfFile(id);
        f.setFileName(name);
        return f;
    }
}
