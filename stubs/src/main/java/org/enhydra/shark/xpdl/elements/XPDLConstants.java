// Stand-in for the Shark workflow engine's XPDLConstants (the engine is served by no registry).
package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's XPDLConstants. The activity kinds that Activity.getActivityType() returns */
public final class XPDLConstants {
    public static final int ACTIVITY_TYPE_ROUTE = 0;
    public static final int ACTIVITY_TYPE_NO = 1;
    public static final int ACTIVITY_TYPE_TOOL = 2;
    public static final int ACTIVITY_TYPE_SUBFLOW = 3;
    public static final int ACTIVITY_TYPE_BLOCK = 4;

    private XPDLConstants() {
    }
}
