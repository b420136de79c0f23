package com.talrarex.CUF.util.extension;

import java.math.BigInteger;

/**
 * Check digits of Polish identifiers and bank accounts: PESEL (person), NIP (tax id), NRB (26-digit
 * Polish account number) and IBAN. Spaces and dashes in the value are ignored; null is invalid.
 */
public class Validator {

	private static final int[] PESEL_WEIGHTS = {1, 3, 7, 9, 1, 3, 7, 9, 1, 3};
	private static final int[] NIP_WEIGHTS = {6, 5, 7, 2, 3, 4, 5, 6, 7};
	private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

	/** 11 digits whose last is the weighted check digit of the first ten. */
	public boolean validatePESEL(String value) {
		String pesel = clean(value);
		if (!pesel.matches("\\d{11}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < PESEL_WEIGHTS.length; i++) {
			sum += PESEL_WEIGHTS[i] * digit(pesel, i);
		}
		return (10 - sum % 10) % 10 == digit(pesel, 10);
	}

	/** 10 digits whose last is the weighted sum of the first nine modulo 11 (10 is never valid). */
	public boolean validateNIP(String value) {
		String nip = clean(value);
		if (!nip.matches("\\d{10}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < NIP_WEIGHTS.length; i++) {
			sum += NIP_WEIGHTS[i] * digit(nip, i);
		}
		int check = sum % 11;
		return check != 10 && check == digit(nip, 9);
	}

	/** 26 digits, checked as the IBAN "PL" + the number. */
	public boolean validateNRB(String value) {
		String nrb = clean(value);
		return nrb.matches("\\d{26}") && validateIBAN("PL" + nrb);
	}

	/** Country letters, two check digits and up to 30 letters or digits, whose ISO 13616 remainder is 1. */
	public boolean validateIBAN(String value) {
		String iban = clean(value).toUpperCase();
		if (!iban.matches("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}")) {
			return false;
		}
		String rearranged = iban.substring(4) + iban.substring(0, 4);
		StringBuilder digits = new StringBuilder();
		for (char c : rearranged.toCharArray()) {
			digits.append(Character.getNumericValue(c));
		}
		return new BigInteger(digits.toString()).mod(NINETY_SEVEN).intValue() == 1;
	}

	private static String clean(String value) {
		return value == null ? "" : value.replaceAll("[\\s-]", "");
	}

	private static int digit(String s, int i) {
		return s.charAt(i) - '0';
	}
}
