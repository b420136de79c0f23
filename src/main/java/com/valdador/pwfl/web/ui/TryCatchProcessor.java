package com.valdador.pwfl.web.ui;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.processor.ResourcePreProcessor;

/**
 * Wraps each script of a group in its own try/catch, so that an error thrown while one script runs is logged to
 * the browser's console (with the script's URI) and the scripts after it in the group still run.
 */
public class TryCatchProcessor implements ResourcePreProcessor {

    @Override
    public void process(Resource resource, Reader reader, Writer writer) throws IOException {
        String uri = resource != null ? resource.getUri() : "";
        writer.write("try {\n");
        writer.write(IOUtils.toString(reader));
        writer.write("\n} catch (e) { if (window.console) { console.error('Error in script " + escape(uri) + "', e); } }\n");
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "\\'");
    }
}
