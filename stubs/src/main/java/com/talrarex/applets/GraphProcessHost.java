// Stand-in for the browser and its Java plug-in, the host that loaded the process map applet (GraphProcess); run by scripts/graph-host.sh.
package com.talrarex.applets;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the process map applet {@link GraphProcess}, as the browser and its Java plug-in did it:
 * the applet sits in a frame with the applet stub of {@link WebScanHost.Stub} that gives it the page's parameters (processId,
 * activityId, contextPath), and its requests to the program (GetDrawImage.do) carry the browser's session
 * cookie of the logged-in user.
 * <p>
 * Usage: GraphProcessHost CONTEXT_URL PROCESS_ID ACTIVITY_ID JSESSIONID
 */
public class GraphProcessHost {

    public static void main(String[] args) throws Exception {
        String contextPath = args[0];
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("contextPath", contextPath);
        parameters.put("contextPath1", contextPath);
        parameters.put("processId", args[1]);
        parameters.put("activityId", args[2]);
        CookieManager cookies = new CookieManager();
        HttpCookie session = new HttpCookie("JSESSIONID", args[3]);
        URI context = URI.create(contextPath);
        session.setPath(context.getPath().isEmpty() ? "/" : context.getPath());
        session.setVersion(0);
        cookies.getCookieStore().add(context, session);
        CookieHandler.setDefault(cookies);

        GraphProcess applet = new GraphProcess();
        applet.setStub(new WebScanHost.Stub(applet, new URL(contextPath + "/"), parameters));
        Frame frame = new Frame("GraphProcess");
        frame.setLayout(new BorderLayout());
        frame.add(applet, BorderLayout.CENTER);
        frame.setSize(900, 650);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                frame.dispose();
            }
        });
        applet.init();
        frame.setVisible(true);
        applet.start();
    }
}
