// Stand-in for the browser and its Java plug-in, the host that loaded the process map applet (GraphProcess) and the Gantt chart applet (GantChart); run by scripts/graph-host.sh.
package com.talrarex.applets;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the process map applet {@link GraphProcess} and the Gantt chart applet {@link GantChart}, as the
 * browser and its Java plug-in did it: the applet sits in a frame with the applet stub of {@link WebScanHost.Stub} that
 * gives it the page's parameters (processId, activityId, contextPath), and its requests to the program (GetDrawImage.do,
 * GetProcessHistory.do) carry the browser's session cookie of the logged-in user.
 * <p>
 * Usage: GraphProcessHost CONTEXT_URL PROCESS_ID ACTIVITY_ID JSESSIONID [map|gantt] (map by default)
 */
public class GraphProcessHost {

    public static void main(String[] args) throws Exception {
        String contextPath = args[0];
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("contextPath", contextPath);
        parameters.put("contextPath1", contextPath);
        parameters.put("processId", args[1]);
        parameters.put("activityId", args[2]);
        WebScanHost.carrySession(contextPath, args[3]);

        Applet applet = args.length > 4 && "gantt".equals(args[4]) ? new GantChart() : new GraphProcess();
        applet.setStub(new WebScanHost.Stub(applet, new URL(contextPath + "/"), parameters));
        Frame frame = new Frame(applet.getClass().getSimpleName());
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
