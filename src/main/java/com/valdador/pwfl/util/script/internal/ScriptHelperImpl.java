/*
 * Resolves the scripts directory for a script type and lists its script files. Each file path is
 * turned into a web-relative URI starting at "scripts/external/<type>".
 */
package com.valdador.pwfl.util.script.internal;

import com.talrarex.util.form.ExternalJavaScripts;
import com.valdador.pwfl.util.script.ScriptHelper;
import com.valdador.pwfl.util.script.ScriptType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.springframework.stereotype.Component;

@Component
public class ScriptHelperImpl implements ScriptHelper {

    private static final String SCRIPTS_ROOT = "scripts/external/";

    @Override
    public List<String> getScripts(String processId, String activityId, String scriptRootDir, ScriptType type) {
        // The type name is used as a subdirectory of the given root.
        String path = scriptRootDir + File.separator + type.getName();
        // A missing directory raises a RuntimeException that wraps a FileNotFoundException with
        // the absolute path, before any listing happens.
        checkExist(path);
        List<String> scripts = ExternalJavaScripts.getScriptsPaths(path, true);
        return convertToURI(scripts, type);
    }

    private List<String> convertToURI(List<String> scripts, ScriptType type) {
        List<String> uri = new ArrayList<>();
        for (String path : scripts) {
            // Platform separators become '/', so the URIs are the same on every OS; where the
            // separator is already '/' this changes nothing.
            path = path.replaceAll(Matcher.quoteReplacement(File.separator), "/");
            // For type name "form", "C:/app/scripts/external/form/a.js" becomes
            // "scripts/external/form/a.js". Every listed path must contain that marker.
            uri.add(path.substring(path.indexOf(SCRIPTS_ROOT + type.getName())));
        }
        return uri;
    }

    private void checkExist(String path) {
        File f = new File(path);
        if (!f.exists())
            throw new RuntimeException(new FileNotFoundException(f.getAbsolutePath()));
    }
}
