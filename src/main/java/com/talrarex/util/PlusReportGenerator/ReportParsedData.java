/*
 * Holds a parsed report for ReportGenerator.createRaport: the ordered list of elements to render
 * and the title shown centered above them; an empty list produces no output.
 */
package com.talrarex.util.PlusReportGenerator;

import java.util.List;

public class ReportParsedData {
    
    
    private List<ReportElement> elementList;
    private String sTitle;

    public List<ReportElement> getElementList() {
        return elementList;
    }

    public void setElementList(List<ReportElement> elementList) {
        this.elementList = elementList;
    }

    /**
     * @return the sTitle
     */
    public String getSTitle() {
        return sTitle;
    }

    /**
     * @param title the sTitle to set
     */
    public void setSTitle(String title) {
        this.sTitle = title;
    }
    
    
}
