/*
 * Exposes column arrays keyed by field name to JasperReports as rows. Each call to next advances a
 * shared row index, and getFieldValue reads that index from the column named by the field. The row
 * count comes from whichever key the map's iterator returns first, so the columns should have the
 * same length. A shorter column yields "" past its end, and an empty map gives no rows.
 */
package com.talrarex.util.PlusReportGenerator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;

/**
 * Class ReportTableDataSource implements Jasper DataSource interface for table.
 */
public class ReportTableDataSource implements JRDataSource {
    public static Logger log = Logger.getLogger(ReportTableDataSource.class);
    
    private Map<String, Object[]> data; //Key-Name, Object - table fields data
    private int objectLength;   // Length of key value arrays
    /**
     * Starting at -1 means the first next() moves to row 0 before any field is read.
     */
    private int index = -1;     // Actual element index

    public ReportTableDataSource(Map<String, Object[]> data) {
        this.data = data;
        Set<String> dataKeys = data.keySet();
        Object[] object = null;
        // Take object length from the first key
        Iterator<String> iterator = dataKeys.iterator();
        if (iterator.hasNext()) {
            String key = iterator.next();
            object = data.get(key);
        }
        if (object != null) {
            this.objectLength = object.length;
        } else
            this.objectLength = 0;
    }

    @Override
    public boolean next() throws JRException {
        index++;
        return (index < objectLength);
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Object value = null;

        String fieldName = field.getName();
        if (data.get(fieldName).length>index)
            value = data.get(fieldName)[index];
        else
            value = "";
        
        return value;
    }
}
