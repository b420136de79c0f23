/*
 * Holds run properties (RPr) for a table's four conditional regions, first and last column and
 * first and last row, alongside four marked flags that are set separately through the generated
 * setters or constructor. applyRPrStyleByType fills the RPr slots from table style entries. The
 * flags drive nothing inside this class except isAnyStyleMarked.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.docx4j.wml.CTTblStylePr;
import org.docx4j.wml.RPr;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TableStyle {
    
    private RPr firstColumnRPr = null;
    private boolean firstColumnMarked;
    
    private RPr lastColumnRPr = null;
    private boolean lastColumnMarked;
    
    private RPr firstRowRPr = null;
    private boolean firstRowMarked;
    
    private RPr lastRowRPr = null;
    private boolean lastRowMarked;

    @Override
    public String toString() {
        return String.format("TableStyle( firstColumnMarked = %b, lastColumnMarked = %b, "
                + "firstRowMarked = %b, lastRowMarked = %b )", 
                firstColumnMarked, lastColumnMarked,
                firstRowMarked, lastRowMarked);
    }
    
    /**
     * Copies the entry's RPr into the slot for its type, replacing any earlier value. Every other
     * type is ignored, and the marked flags are left untouched.
     */
    public void applyRPrStyleByType(CTTblStylePr tblStylePr) {
        switch ( tblStylePr.getType() ) {
            case FIRST_COL:
                this.firstColumnRPr = tblStylePr.getRPr();
                break;
            case LAST_COL:
                this.lastColumnRPr = tblStylePr.getRPr();
                break;
            case FIRST_ROW:
                this.firstRowRPr = tblStylePr.getRPr();
                break;
            case LAST_ROW:
                this.lastRowRPr = tblStylePr.getRPr();
                break;
            default:
                break;
        }
    }
    
    /**
     * True if at least one of the four flags is set; the non-short-circuit | on booleans gives the
     * same result as a plain OR.
     */
    public boolean isAnyStyleMarked() {
        return this.firstColumnMarked | this.lastColumnMarked | this.firstRowMarked | this.lastRowMarked;
    }
    
}
