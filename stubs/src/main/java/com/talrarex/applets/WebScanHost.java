// Stand-in for the browser and its Java plug-in, the host that loaded the scanning applet (CUFWebScan); run by scripts/webscan-host.sh.
package com.talrarex.applets;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The host's part for the scanning applet {@link CUFWebScan}, as the browser and its Java plug-in did
 * it: the applet sits in a frame with an {@link AppletStub}, and its page is a window object that
 * answers the page functions the applet calls: CUF_getWebScanConfig (the scan settings, read here from
 * a properties file: keys sDSNames, sURL, sDocClassName, sProcessId, sActivityId, sFileName,
 * sDescription, sHmMapping, sUploader, sJsFunction; b… keys true/false, i… keys numbers),
 * CUF_webScanResults and CUF_showAvailableScanners (printed). The applet reaches the window through
 * the plug-in's JSObject.getWindow(Applet), which scripts/webscan-host.sh supplies. Its requests to the
 * program (the upload to CUF.StoreDocumentBytes) carry the browser's session cookie of the logged-in user.
 * <p>
 * Usage: WebScanHost settings.properties JSESSIONID [scan|scanners] - "scan" presses the applet's button as
 * the page's script does (process()), "scanners" lists the scanners (findScanners()).
 */
public class WebScanHost {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        carrySession(settings.getProperty("sURL"), args[1]);
        CUFWebScan applet = new CUFWebScan();
        applet.setStub(new Stub(applet, new URL(settings.getProperty("sURL") + "/"), java.util.Collections.<String, String> emptyMap()));
        setWindow(applet, new PageWindow(settings));

        Frame frame = new Frame("CUFWebScan");
        frame.setLayout(new BorderLayout());
        frame.add(applet, BorderLayout.CENTER);
        frame.setSize(200, 100);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.breakApp();
                frame.dispose();
            }
        });
        applet.init();
        frame.setVisible(true);
        applet.start();

        String action = args.length > 2 ? args[2] : "";
        if ("scan".equals(action)) {
            applet.process();
        } else if ("scanners".equals(action)) {
            applet.findScanners();
        }
    }

    /** The browser's part: the applet's requests under the context URL carry the session cookie JSESSIONID. */
    static void carrySession(String contextUrl, String sessionId) {
        CookieManager cookies = new CookieManager();
        HttpCookie session = new HttpCookie("JSESSIONID", sessionId);
        URI context = URI.create(contextUrl);
        session.setPath(context.getPath().isEmpty() ? "/" : context.getPath());
        session.setVersion(0);
        cookies.getCookieStore().add(context, session);
        CookieHandler.setDefault(cookies);
    }

    /** Hands the page window to the plug-in's JSObject, as the browser did for the page the applet is on. */
    private static void setWindow(Applet applet, JSObject window) {
        try {
            JSObject.class.getMethod("setWindow", Applet.class, JSObject.class).invoke(null, applet, window);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The plug-in's JSObject is missing: start through scripts/webscan-host.sh", e);
        }
    }

    /** The applet's view of its host: the page address, the applet tag's parameters and the frame it may resize. */
    static class Stub implements AppletStub {

        private final Applet applet;

        private final URL base;

        private final Map<String, String> parameters;

        Stub(Applet applet, URL base, Map<String, String> parameters) {
            this.applet = applet;
            this.base = base;
            this.parameters = parameters;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public URL getDocumentBase() {
            return base;
        }

        @Override
        public URL getCodeBase() {
            return base;
        }

        @Override
        public String getParameter(String name) {
            return parameters.get(name);
        }

        /** No other applets, images or pages: the host is no browser. */
        @Override
        public AppletContext getAppletContext() {
            return null;
        }

        @Override
        public void appletResize(int width, int height) {
            applet.setSize(width, height);
        }
    }

    /** The page: its functions as the scanning page's script defines them. */
    static class PageWindow extends JSObject {

        private final Properties settings;

        PageWindow(Properties settings) {
            this.settings = settings;
        }

        @Override
        public Object call(String methodName, Object... args) {
            switch (methodName) {
            case "CUF_getWebScanConfig":
                return new Config(settings);
            case "CUF_webScanResults":
                System.out.println("scan result: status=" + args[0] + " message=" + args[1] + " fileId=" + args[2]);
                return null;
            case "CUF_showAvailableScanners":
                System.out.println("scanners: " + args[0]);
                return null;
            default:
                throw new JSException("The page has no function " + methodName);
            }
        }

        @Override
        public Object eval(String s) {
            throw new JSException("The page runs no scripts");
        }

        @Override
        public Object getMember(String name) {
            throw new JSException("The page has no member " + name);
        }

        @Override
        public void setMember(String name, Object value) {
            throw new JSException("The page's members are read-only");
        }

        @Override
        public void removeMember(String name) {
            throw new JSException("The page's members are read-only");
        }

        @Override
        public Object getSlot(int index) {
            throw new JSException("The page has no slots");
        }

        @Override
        public void setSlot(int index, Object value) {
            throw new JSException("The page has no slots");
        }
    }

    /** The object CUF_getWebScanConfig returns: b… members Boolean, i… Integer, the rest String. */
    static class Config extends PageWindow {

        private final Properties settings;

        Config(Properties settings) {
            super(settings);
            this.settings = settings;
        }

        @Override
        public Object getMember(String name) {
            String value = settings.getProperty(name, "");
            if (name.startsWith("b")) {
                return Boolean.valueOf(value);
            }
            if (name.startsWith("i")) {
                return Integer.valueOf(value.isEmpty() ? "0" : value);
            }
            return value;
        }
    }
}
