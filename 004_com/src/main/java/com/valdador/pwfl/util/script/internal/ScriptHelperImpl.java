/*
 * Lists script files in the subdirectory of a root directory named after the script type and
 * converts each file path into a forward-slash path starting at scripts/external/ followed by the
 * type name. A missing subdirectory yields an empty list.
 */
package com.valdador.pwfl.util.script.internal;

import com.google.common.collect.Lists;
import com.talrarex.util.form.ExternalJavaScripts;
import com.valdador.pwfl.util.script.ScriptHelper;
import com.valdador.pwfl.util.script.ScriptType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.springframework.stereotype.Component;

@Component
public class ScriptHelperImpl implements ScriptHelper {

    private static final String SCRIPTS_ROOT = "scripts/external/";
    
    @Override
    public List<String> getScripts(String processId, String activityId, String scriptRootDir, ScriptType type) {
        String path = scriptRootDir + File.separator + type.getName();
        // The existence check keeps ExternalJavaScripts.getScriptsPaths from being called for a
        // directory that is not there.
        if (dirNotExists(path))
        return Lists.newArrayList();
        List<String> scripts = ExternalJavaScripts.getScriptsPaths(path, true);
        return convertToURI(scripts, type);
    }

    private boolean dirNotExists(String path) {
        File f = new File(path);
        return !f.exists();
    }

    private List<String> convertToURI(List<String> scripts, ScriptType type) {
        List<String> uri = new ArrayList<String>();
        for (String path: scripts) {
            // quoteReplacement escapes a backslash separator so the regex matches a literal
            // backslash; each path must contain the scripts/external/ part, or indexOf returns -1
            // and substring throws.
            path = path.replaceAll(Matcher.quoteReplacement(File.separator) , "/");
            // Example: "C:\app\scripts\external\mobile\a.js" becomes
            // "scripts/external/mobile/a.js".
            uri.add(path.substring(path.indexOf(SCRIPTS_ROOT + type.getName())));
        }
        return uri;
    }

}
