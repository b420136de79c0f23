/*
 * Carries the state of one audit export: the audits to write, a count and the target stream. These
 * start as an empty list, zero and null.
 */
package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.audit.Audit;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportConfig {
    
    private List<Audit> audits = new ArrayList<Audit>();
    private long count = new Long(0);
    private OutputStream outputStream = null;
    
    /**
     * Returns the stored list itself, so callers that add to it change this config.
     */
    public List<Audit> getAudits() {
        return audits;
    }
    public void setAudits(List<Audit> audits) {
        this.audits = audits;
    }
    public long getCount() {
        return count;
    }
    public void setCount(long count) {
        this.count = count;
    }
    public OutputStream getOutputStream() {
        return outputStream;
    }
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
