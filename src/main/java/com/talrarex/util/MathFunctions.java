package com.talrarex.util;

/**
 * The CUF arithmetic helpers (rounding to a number of decimal places, ...) under the name the
 * integrations use; see {@link com.valdador.cuf.math.MathFunctions}.
 */
public class MathFunctions extends com.valdador.cuf.math.MathFunctions {
}
