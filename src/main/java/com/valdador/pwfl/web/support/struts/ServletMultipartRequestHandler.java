/*
 * Parses multipart requests for Struts through Spring's standard servlet multipart resolver.
 * handleRequest must run first. It resolves the underlying request, copies its parameters into a
 * Struts wrapper when one is present, and fills the text, file and combined tables that the
 * getters expose. Uploaded files are wrapped as read-only FormFile adapters. rollback and finish
 * both release the resources of the request that handleRequest stored, so they depend on it having
 * run.
 */
package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.util.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.function.BiFunction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * Duplicate existing Struts MultipartRequestHandler without anything regarding Commons FileUpload. This class uses
 * Spring's <code>MultipartResolver</code> interface.
 */
public class ServletMultipartRequestHandler implements MultipartRequestHandler {

    private final StandardServletMultipartResolver multipartResolver = new StandardServletMultipartResolver();

    /**
     * The ActionServlet instance being used in this application.
     */
    @Getter
    @Setter
    private ActionServlet servlet;

    /**
     * The ActionMapping instance of the action being executed.
     */
    @Getter
    @Setter
    private ActionMapping mapping;

    /**
     * The Hashtable that holds the FormFile objects.
     */
    @Getter
    private Hashtable fileElements;

    /**
     * The Hashtable that holds the text elements.
     */
    @Getter
    private Hashtable textElements;

    /**
     * The Hashtable that holds all of the request parameters.
     */
    @Getter
    private Hashtable allElements;

    /**
     * Temporarily store MultipartRequest in memory.
     */
    private MultipartHttpServletRequest multipartRequest;

    @SneakyThrows
    public void handleRequest(HttpServletRequest request) throws ServletException {
        // The resolver is given the unwrapped request, so it parses the container's own multipart
        // request rather than the Struts wrapper.
        multipartRequest = multipartResolver.resolveMultipart(
                unwrapRequest(request));

        if (request instanceof MultipartRequestWrapper) {
            MultipartRequestWrapper wrapper = (MultipartRequestWrapper) request;
            // Every value of every parameter is set on the wrapper, so Struts code that reads
            // parameters from the wrapper sees the multipart form fields.
            multipartRequest.getParameterMap().forEach((name, values) -> {
                for (String value : values) {
                    wrapper.setParameter(name, value);
                }
            });
        }

        // Each text element maps a parameter name to its String array of values, as held in the
        // parameter map.
        this.textElements = new Hashtable<>(multipartRequest.getParameterMap());

        // Files are keyed by form field name, and getFileMap gives one file per field.
        this.fileElements = new Hashtable<>(Maps.mapValues(multipartRequest.getFileMap(), adaptToFormFile()));

        this.allElements = new Hashtable<>();
        // File entries are added after text entries, so a name present in both ends up pointing to
        // the file adapter.
        this.allElements.putAll(textElements);
        this.allElements.putAll(fileElements);
    }

    private static HttpServletRequest unwrapRequest(HttpServletRequest request) {
        if (request instanceof MultipartRequestWrapper) {
            return (HttpServletRequest) ((MultipartRequestWrapper) request).getRequest();
        }
        return request;
    }

    /**
     * Releases the resolver's multipart resources for the request that handleRequest stored last.
     */
    public void rollback() {
        multipartResolver.cleanupMultipart(multipartRequest);
    }

    public void finish() {
        rollback(); // Use the same logic as `rollback()`
    }

    @NonNull
    private static BiFunction<String, MultipartFile, FormFileAdapter> adaptToFormFile() {
        return (name, multipartFile) -> new FormFileAdapter(multipartFile);
    }

    @AllArgsConstructor
    private static class FormFileAdapter implements FormFile {

        final MultipartFile multipartFile;

        public String getContentType() {
            return multipartFile.getContentType();
        }

        @Override
        public int getFileSize() {
            // The long size is narrowed to int, so sizes above Integer.MAX_VALUE bytes wrap
            // around.
            return (int) multipartFile.getSize();
        }

        @Override
        public String getFileName() {
            return multipartFile.getOriginalFilename();
        }

        public byte[] getFileData() throws FileNotFoundException, IOException {
            // Loads the entire uploaded content into one byte array in memory.
            return multipartFile.getBytes();
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException, IOException {
            return multipartFile.getInputStream();
        }

        public void destroy() {
            // Do nothing because no temporary file was created
        }

        public void setContentType(String contentType) {
            throw new UnsupportedOperationException("The setContentType() method is not supported.");
        }

        public void setFileSize(int fileSize) {
            throw new UnsupportedOperationException("The setFileSize() method is not supported.");
        }

        public void setFileName(String fileName) {
            throw new UnsupportedOperationException("The setFileName() method is not supported.");
        }
    }
}
