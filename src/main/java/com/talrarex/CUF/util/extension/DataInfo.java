/*
 * Holds twenty indexed string parameters and one link string, each set to an empty string at
 * construction.
 */
package com.talrarex.CUF.util.extension;

public class DataInfo {
    private String m_param[] = {"", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", ""};
    private String m_addLink;
    
    public DataInfo()
    {
        for(int i = 0; i < 20; i++)
        {
            this.m_param[i] = "";
        }
        
        this.m_addLink = "";
    }
    
    /**
     * Valid indexes are 0 to 19; any other index throws ArrayIndexOutOfBoundsException, in the
     * setter too.
     */
    public String getM_param(int i) {
        return m_param[i];
    }

    public void setM_param(String param, int i) {
        m_param[i] = param;
    }

    public String getM_addLink() {
        return m_addLink;
    }

    public void setM_addLink(String link) {
        this.m_addLink = link;
    }    
}
