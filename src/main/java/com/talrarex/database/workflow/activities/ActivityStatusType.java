/*
 * Maps each of the three activity status types to the integer code stored in status rows, and back
 * from either a code or a case-insensitive name, throwing IllegalArgumentException for anything
 * else.
 */
package com.talrarex.database.workflow.activities;

public enum ActivityStatusType {
    FAILED(-1),
    SUCCESSFUL(0),
    PROCESSING(1);
    
    private int statusCode;
    
    private ActivityStatusType(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public static ActivityStatusType createActivityStatus(int statusCode)
            throws IllegalArgumentException {
        
        // Codes must match the constructor arguments above: code 1 gives PROCESSING, while code 2
        // falls to default and throws.
        switch (statusCode) {
            case -1:
                return FAILED;
            case 0:
                return SUCCESSFUL;
            case 1:
                return PROCESSING;
            default:
                throw new IllegalArgumentException("Niewłaściwy kod typu statusu.");
        }
    }
    
    public static ActivityStatusType createActivityStatus(String statusName)
            throws IllegalArgumentException {
        
        // "processing" matches PROCESSING because case is ignored; a null name throws
        // NullPointerException here instead.
        if (statusName.compareToIgnoreCase(FAILED.toString()) == 0) {
            return FAILED;
        } else if (statusName.compareToIgnoreCase(SUCCESSFUL.toString()) == 0) {
            return SUCCESSFUL;
        } else if (statusName.compareToIgnoreCase(PROCESSING.toString()) == 0) {
            return PROCESSING;
        }
        
        throw new IllegalArgumentException("Niewłaściwy kod typu statusu.");
    }
    
    public int getStatusCode() {
        return this.statusCode;
    }
}
