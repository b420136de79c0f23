/*
 * STAND-IN for the Java browser plug-in's netscape.javascript.JSObject (plugin.jar), which no registry
 * serves: the JDK's jdk.jsobject module without getWindow, plus the static getWindow(Applet) through which
 * an applet reaches the page that hosts it. scripts/webscan-host.sh patches it over jdk.jsobject
 * (--patch-module) for the host example com.talrarex.applets.WebScanHost, which hands in the page window
 * with setWindow. It is kept out of the build's sources (it would split the module's package).
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {

    private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<>();

    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    /** The window of the page that hosts the applet; a JSException when no host gave one. */
    public static synchronized JSObject getWindow(Applet applet) throws JSException {
        JSObject window = WINDOWS.get(applet);
        if (window == null) {
            throw new JSException("No page hosts this applet");
        }
        return window;
    }

    /** Called by the host: the window of the page the applet is on. */
    public static synchronized void setWindow(Applet applet, JSObject window) {
        WINDOWS.put(applet, window);
    }
}
