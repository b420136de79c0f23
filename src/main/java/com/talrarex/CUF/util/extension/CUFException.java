/*
 * Checked exception that carries only a message string.
 */
package com.talrarex.CUF.util.extension;

public class CUFException extends Exception {
    
    private static final long serialVersionUID = 1L;

    public CUFException(String msg){
        super(msg);
    }
}
