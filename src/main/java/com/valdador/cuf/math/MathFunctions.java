package com.valdador.cuf.math;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Class for mathematical operations on decimal numbers
 * 
 * <p>
 * This class provides basic mathematical operations independent of the current
 * operating system, reducing the problem of errors resulting from inconsistent
 * precision.
 * </p>
 * 
 * <p>
 * Main differences between usage of standard method and custom method:<br />
 * addition: <blockquote>
 * 
 * <pre>
 * double result = 0.47 + 1.33;
 * // result default = 1.7999999999999998;
 * double resultBigDecimal = MathFunctions.add(0.47, 1.33);
 * // result = 1.8;
 * </pre>
 * 
 * </blockquote> subtraction: <blockquote>
 * 
 * <pre>
 * double result = 1.9 - 0.3;
 * // result default = 1.6000000000000003;
 * double resultBigDecimal = MathFunctions.subtract(1.9, 0.3);
 * // result = 1.6;
 * </pre>
 * 
 * </blockquote> multiplication: <blockquote>
 * 
 * <pre>
 * double result = 1.7 * 0.4;
 * // result default = 0.6800000000000001;
 * double resultBigDecimal = MathFunctions.multiply(1.7 , 0.4);
 * // result = 0.68;
 * </pre>
 * 
 * </blockquote> division: <blockquote>
 * 
 * <pre>
 * double result = 0.7 / 100;
 * // result default = 0.006999999999999999;
 * double resultBigDecimal = MathFunctions.divide(0.7 , 100);
 * // result = 0.007;
 * </pre>
 * 
 * </blockquote> round: <blockquote>
 * 
 * <pre>
 * double result = 19.5123;
 * double resultBigDecimal = MathFunctions.round(result, 3);
 * // result = 19.512;
 * </pre>
 * 
 * </blockquote>
 * </p>
 *
 * <dl>
 * <dt><b>Usage description</b></dt>
 * <dd>{@link MathFunctions#round(double, int) round method }</dd>
 * <dd>{@link MathFunctions#add(double, double) add method}</dd>
 * <dd>{@link MathFunctions#add(double, double, int) add method with accuracy}</dd>
 * <dd>{@link MathFunctions#subtract(double, double) subtract method}</dd>
 * <dd>{@link MathFunctions#subtract(double, double, int) subtract method with accuracy}</dd>
 * <dd>{@link MathFunctions#multiply(double, double) multiple method }</dd>
 * <dd>{@link MathFunctions#multiply(double, double, int) multiply method with accuracy}</dd>
 * <dd>{@link MathFunctions#divide(double, double) divide method}</dd>
 * <dd>{@link MathFunctions#divide(double, double, int) divide method with accuracy}</dd>
 * </dl>
 */

public class MathFunctions {

	/**
	 * Logger used to trace the method calls
	 */
	public static Logger log = Logger.getLogger(MathFunctions.class);

	/**
	 * Rounds double value to chosen scale.
	 * 
	 * <p>
	 * By default method use the {@link BigDecimal#ROUND_HALF_UP} rounding method.
	 * </p>
	 * 
	 * <p>
	 * Uses the {@link BigDecimal#setScale(int, int)} method.
	 * </p>
	 * 
	 * <dl>
	 * <dt><b>Example:</b></dt>
	 * <dd>
	 * <blockquote>
	 * 
	 * <pre>
	 * // result will be 15.844
	 * round(15.8443242421, 3);
	 * // result will be 54.0
	 * round(54, 3);
	 * </pre>
	 * 
	 * </blockquote>
	 * </dd>
	 * </dl>
	 * 
	 * @param dValue    the double value which will by rounded
	 * @param iAccuracy the scale which will by rounded the value
	 * @return the value rounded to the chosen scale
	 */

	public static double round(double dValue, int iAccuracy) {
		// BigDecimal.valueOf goes through Double.toString, so 0.47 becomes exactly 0.47 rather
		// than its binary expansion; new BigDecimal(double) would keep the long binary tail and
		// undo the point of this class.
		log.trace("************ round(dValue=" + dValue + ", iAccuracy=" + iAccuracy + ") ************");
		// HALF_UP rounds ties away from zero: 2.345 at scale 2 gives 2.35 and -2.345 gives -2.35.
		// A negative scale rounds to tens, hundreds and so on, so round(1250, -2) gives 1300.0.
		// NaN or infinite input throws NumberFormatException from valueOf.
		return BigDecimal.valueOf(dValue).setScale(iAccuracy, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Adds two decimal numbers and returns the sum of the addition.
	 * 
	 * @param dElement1 the first addition argument
	 * @param dElement2 the second addition argument
	 * @return the sum of the addition of elements
	 */
	public static double add(double dElement1, double dElement2) {
		log.trace("************ add(dElement1=" + dElement1 + ", dFactor2=" + dElement2 + ") ************");
		// The sum is exact in decimal and is only rounded once, when it is converted back to
		// double, so 0.47 + 1.33 returns 1.8.
		return BigDecimal.valueOf(dElement1).add(BigDecimal.valueOf(dElement2)).doubleValue();
	}

	/**
	 * Adds two decimal number and return the sum of addition rounded to the chosen
	 * scale
	 * 
	 * @param dElement1 the first addition argument
	 * @param dElement2 the second addition argument
	 * @param iAccuracy the final scale of the result
	 * @return the sum of the addition of elements, rounded to chosen scale
	 */

	public static double add(double dElement1, double dElement2, int iAccuracy) {
		log.trace("************ add(dElement1=" + dElement1 + ", dFactor2=" + dElement2 + ", iAccuracy=" + iAccuracy
				+ ") ************");
		// Rounding happens once, after the exact sum. Rounding each operand first could give a
		// different result: 0.005 + 0.005 at scale 2 is 0.01 here, but 0.02 if each operand were
		// rounded first.
		return BigDecimal.valueOf(dElement1).add(BigDecimal.valueOf(dElement2)).setScale(iAccuracy,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Subtracts two decimal number and return the result of subtraction.
	 * 
	 * @param dMinuend    the minuend argument
	 * @param dSubtrahend the subtrahend argument
	 * @return the difference of the subtraction of elements
	 */

	public static double subtract(double dMinuend, double dSubtrahend) {
		log.trace("************ subtract(dMinuend=" + dMinuend + ", dSubtrahend=" + dSubtrahend + ") ************");
		// The difference is exact before conversion, so 1.9 - 0.3 returns 1.6.
		return BigDecimal.valueOf(dMinuend).subtract(BigDecimal.valueOf(dSubtrahend)).doubleValue();
	}

	/**
	 * Subtract two decimal numbers and return the result of subtraction rounded to
	 * chosen scale.
	 * 
	 * @param dMinuend    the minuend argument
	 * @param dSubtrahend the subtrahend argument
	 * @param iAccuracy   the final scale of the result
	 * @return the difference of the subtraction of elements, rounded to chosen
	 *         scale
	 */

	public static double subtract(double dMinuend, double dSubtrahend, int iAccuracy) {
		log.trace("************ subtract(dMinuend=" + dMinuend + ", dSubtrahend=" + dSubtrahend + ", iAccuracy="
				+ iAccuracy + ") ************");
		// The scale applies to the exact difference, so ties are resolved on the true decimal
		// value and not on a binary approximation.
		return BigDecimal.valueOf(dMinuend).subtract(BigDecimal.valueOf(dSubtrahend)).setScale(iAccuracy,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Multiplies two decimal numbers and return the result of multiplication.
	 * 
	 * @param dFactor1 the first multiplication argument
	 * @param dFactor2 the second multiplication argument
	 * @return the multiplication result value
	 */

	public static double multiply(double dFactor1, double dFactor2) {
		log.trace("************ multiply(dFactor1=" + dFactor1 + ", dFactor2=" + dFactor2 + ") ************");
		// The exact product's scale is the sum of the operand scales (1.7 * 0.4 is 0.68 at scale
		// 2), so no digits are lost before the final doubleValue.
		return BigDecimal.valueOf(dFactor1).multiply(BigDecimal.valueOf(dFactor2)).doubleValue();
	}

	/**
	 * Multiplies two decimal numbers and return the result of multiplication
	 * rounded to chosen scale.
	 * 
	 * @param dFactor1  the first multiplication argument
	 * @param dFactor2  the second multiplication argument
	 * @param iAccuracy the final scale of the result
	 * @return the multiplication result value, rounded to chosen scale
	 */

	public static double multiply(double dFactor1, double dFactor2, int iAccuracy) {
		log.trace("************ multiply(dFactor1=" + dFactor1 + ", dFactor2=" + dFactor2 + ", iAccuracy=" + iAccuracy
				+ ") ************");
		// The product is computed exactly and then rounded, so 1.25 * 0.5 = 0.625 at scale 2 gives
		// 0.63.
		return BigDecimal.valueOf(dFactor1).multiply(BigDecimal.valueOf(dFactor2)).setScale(iAccuracy,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Divides two decimal number and return the result of division.
	 * 
	 * <dl>
	 * <dt><b>Throws:</b></dt>
	 * <dd>{@link ArithmeticException} - if the exact quotient does not have a
	 * terminating decimal expansion</dd>
	 * </dl>
	 * 
	 * @param dDividend the divided number
	 * @param dDivisor  the divisor number
	 * @return the result of the division
	 * @throws ArithmeticException - if the exact quotient does not have a
	 *                             terminating decimal expansion
	 */

	public static double divide(double dDividend, double dDivisor) {
		log.trace("************ divide(dDividend=" + dDividend + ", dDivisor=" + dDivisor + ") ************");
		// Without a scale, divide needs a terminating quotient: 0.7 / 100 gives 0.007, but 1 / 3
		// throws ArithmeticException. A divisor of 0 also throws ArithmeticException.
		return BigDecimal.valueOf(dDividend).divide(BigDecimal.valueOf(dDivisor)).doubleValue();
	}

	/**
	 * Divides two decimal numbers and return the result of division rounded to
	 * chosen scale.
	 * 
	 * @param dDividend the divided number
	 * @param dDivisor  the divisor number
	 * @param iAccuracy the final scale of the result
	 * @return the result of the division, rounded to chosen scale
	 */

	public static double divide(double dDividend, double dDivisor, int iAccuracy) {
		log.trace("************ divide(dDividend=" + dDividend + ", dDivisor=" + dDivisor + ", iAccuracy=" + iAccuracy
				+ ") ************");
		// With a scale, every quotient is allowed: 1 / 3 at scale 4 gives 0.3333 and 2 / 3 gives
		// 0.6667. A zero divisor still throws.
		return BigDecimal.valueOf(dDividend).divide(BigDecimal.valueOf(dDivisor), iAccuracy,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}

}
