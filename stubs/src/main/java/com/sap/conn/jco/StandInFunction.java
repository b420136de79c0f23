/*
 * STAND-IN for SAP Java Connector 3 (sapjco3.jar, com.sap.conn.jco), which no public registry serves.
 * Only the classes and members this project calls. There is no SAP server behind it: destinations
 * read their settings from the registered DestinationDataProvider or from a "<name>.jcoDestination"
 * properties file, and a function call answers only with what the caller set in its parameter lists.
 */
package com.sap.conn.jco;

/** A function with parameter lists that hold what the caller set; execute runs on no server. */
final class StandInFunction implements JCoFunction {
    private final String name;
    private final JCoParameterList importList = new StandInRecord.ParameterList();
    private final JCoParameterList exportList = new StandInRecord.ParameterList();
    private final JCoParameterList changingList = new StandInRecord.ParameterList();
    private final JCoParameterList tableList = new StandInRecord.ParameterList();

    StandInFunction(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public JCoParameterList getImportParameterList() { return importList; }

    @Override
    public JCoParameterList getExportParameterList() { return exportList; }

    @Override
    public JCoParameterList getChangingParameterList() { return changingList; }

    @Override
    public JCoParameterList getTableParameterList() { return tableList; }

    /** Checks the destination's logon settings; the lists keep what the caller set (no server answers). */
    @Override
    public void execute(JCoDestination destination) throws JCoException {
        if (destination == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION", "No destination");
        }
        if (destination instanceof StandInDestination) {
            ((StandInDestination) destination).checkLogon();
        } else {
            destination.ping();
        }
    }

    @Override
    public String toString() {
        return "JCoFunction[" + name + "]";
    }
}
