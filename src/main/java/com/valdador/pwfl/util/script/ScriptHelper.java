/*
 * Lists the script URIs of one script type below a root directory.
 */
package com.valdador.pwfl.util.script;

import java.util.List;

public interface ScriptHelper {

    List<String> getScripts(String processId, String activityId, String scriptRootDir, ScriptType type);

}
