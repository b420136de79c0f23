/*
 * A Rate that also records the NBP table the rate came from. It overrides the no, effectiveDate
 * and mid accessors with its own fields, so the values are kept in this class's fields rather than
 * in any inherited ones.
 */
package com.valdador.cuf.currency;

public class RateDto extends Rate {
    private String no;
    private String effectiveDate;
    private Double mid;
    private String table;
    
    @Override
    public String getNo() {
        return no;
    }
    
    @Override
    public String getEffectiveDate() {
        return effectiveDate;
    }
    
    @Override
    public Double getMid() {
        return mid;
    }

    public String getTable() {
        return table;
    }

    @Override
    public void setNo(String no) {
        this.no = no;
    }

    @Override
    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    @Override
    public void setMid(Double mid) {
        this.mid = mid;
    }

    /**
     * Filled by selectLastExchange from the table of the Exchange response.
     */
    public void setTable(String table) {
        this.table = table;
    }
    
}
