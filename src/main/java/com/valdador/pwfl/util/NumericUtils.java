package com.valdador.pwfl.util;

import com.talrarex.util.PlusWorkflow;

public final class NumericUtils {

    private NumericUtils() {
    }

    /** The decimal separator the program shows numbers with (DecimalSeparator of the configuration). */
    public static char getDecimalSeparator() {
        return PlusWorkflow.decimalSeparator;
    }
}
