/*
 * Builds a spreadsheet from a list of column headers and returns it as a download. The headers
 * arrive as a JSON array string, and the file name is formed from an optional title plus the
 * requested extension. ExcelWriter.generateScheme writes the workbook straight into the response
 * output stream and returns a size. POST is delegated to GET.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.ExcelWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExportDTSchemeToExcel extends HttpServlet
{
    public static Logger log = Logger.getLogger(ExportDTSchemeToExcel.class);

    private static final long serialVersionUID = 1L;

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        log.info("************************* ExportTableScheme Servlet ****************************");
        
        // This is set before any parameter is read, so non-ASCII header names and titles decode as
        // UTF-8.
        req.setCharacterEncoding("UTF-8");
        
        log.info("Params:");
        
        // Malformed JSON makes readHeaders throw. Nothing here catches it, so the exception
        // propagates to the container.
        List<String> headers = readHeaders(req.getParameter("headers"));
        for(String h : headers) {
            log.info(h);
        }
        
        String title = req.getParameter("title");
        String extension = req.getParameter("extension");
        
        log.info("title: "+title);
        log.info("extension: "+extension);
        
        // An empty or missing title is replaced by a fixed default name, so the attachment name is
        // never just a dot and the extension.
        if(StringUtils.isEmpty(title)) {
            title = "Schemat tabeli dynamicznej";
        }
        
        ExcelWriter ew = new ExcelWriter();
        ew.setExtension(extension);
        
        // The output stream is fetched before the content type and headers are set. These still
        // take effect because nothing has been written yet.
        ServletOutputStream sos = resp.getOutputStream();
        resp.setContentType(getContentType(extension));
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + title + "." + extension +"\"");
        long size = ew.generateScheme(headers, sos);
        
        // The size returned by generateScheme is narrowed to int for the Content-Length header.
        resp.setContentLength((int)size);
        
    }
    
    /**
     * Only the exact string "xls" selects the legacy type. Every other value, including "xlsx",
     * gets the second type.
     */
    private String getContentType(String extension) {
        if(extension.equals("xls")) {
            return "application/vnd.ms-excel";
        } else { 
            return "application/vnd.ms-excel.12";
        }
    }
    
    /**
     * Jackson binds the JSON array to a List of String. The anonymous TypeReference subclass keeps
     * the generic element type at runtime.
     */
    private List<String> readHeaders(String sHeaders) throws JsonParseException, JsonMappingException, IOException {
        log.info("headers: "+sHeaders);
        ObjectMapper om = new ObjectMapper();
        return om.readValue(sHeaders, new TypeReference<List<String>>() {});
    }
}
