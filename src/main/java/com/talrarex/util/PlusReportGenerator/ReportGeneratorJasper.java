/*
 * Runs compiled JasperReports templates into PDF files, either to a given path or into a newly
 * stored workflow file. The constructor keeps the data-source map that every run reads through
 * ReportDataSource. It also connects with the engine's admin credentials and disconnects at once,
 * so a failed login fails construction. compileReport turns a .jrxml source into the .jasper file
 * the other methods take.
 */
package com.talrarex.util.PlusReportGenerator;

import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperRunManager;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class ReportGeneratorJasper{
    
    public static Logger log = Logger.getLogger(ReportGeneratorJasper.class);
    private Map<String, Map<String,?>> dataSourcesMap;
    private ExecutionAdministration executionAdministration;
    
    public ReportGeneratorJasper(Map<String, Map<String,?>> dataSourcesMap) throws BaseException, ConnectFailed
    {
        this.dataSourcesMap = dataSourcesMap;
        String username = Shark.getInstance().getProperties()
                .getProperty("SchedulerToolAgent.sharkUsername")
                .replaceAll("[\"]", "");
        String password = Shark.getInstance().getProperties()
                .getProperty("SchedulerToolAgent.sharkPassword")
                .replaceAll("[\"]", "");
        executionAdministration = Shark.getInstance().getAdminInterface().getExecutionAdministration();        
        // A failed connect propagates as ConnectFailed or BaseException; a failed disconnect only
        // logs a warning.
        executionAdministration.connect(username, password, "KlientTestowy", null);
        try {
            executionAdministration.disconnect();
        } catch (Exception e) {
            log.warn("Could not disconnect execution administration", e);
        }
    }
    
    public static void compileReport(String jrxmlFilePath, String jasperFilePath) throws NullPointerException,JRException
    {
        JasperCompileManager.compileReportToFile(jrxmlFilePath, jasperFilePath);
    }
    
    public void createReport(String jasperFilePath, String pdfFilePath, String userName) throws NullPointerException,JRException
    {
        File jasperFile = new File(jasperFilePath);
        // A null user name reaches the report as an empty string.
        if(userName==null)
            userName="";

        Map<String,Object> parametersMap = new HashMap<String,Object>();
        //parametry do raportow
        parametersMap.put("SUBREPORT_DIR",           jasperFile.getParent().concat("/"));
        parametersMap.put("USER_NAME",               userName);
        
        JasperRunManager.runReportToPdfFile(jasperFilePath, pdfFilePath, parametersMap, new ReportDataSource(dataSourcesMap));
    }
    
    public long createReportAndAddToSystem(String jasperFilePath, String userName, long documentClassId,
    								String processId, String activityId,
    								SharkTransaction sharkTransaction) throws Exception
    {
        FileService fs =
        SpringContext.getBean(FileService.class);

        FileSaver saver = fs.getFileSaver();
        // The file is first stored empty, so the archive gives it a path, and the PDF is then
        // written straight to that path. If rendering throws, the exception propagates after the
        // empty file has been stored.
        InputStream is = new ByteArrayInputStream(new byte[0]);
        {

            DocumentDefinition fd = new DocumentDefinition();
            fd.setDocumentClassId(documentClassId);
            fd.setFileName("pdf");
            fd.setUserName(userName);
            fd.setInputStream(is);
            fd.setProcessId(processId);
            fd.setActivityId(activityId);
            WfFile file = saver.addFile(fd);
        	createReport(jasperFilePath, file.getFullPath(), userName);
            
        	return file.getId();
        }
    }
}
