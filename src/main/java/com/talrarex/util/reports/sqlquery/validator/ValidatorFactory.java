package com.talrarex.util.reports.sqlquery.validator;

/** Gives the validator of report queries for the program's database (PostgreSQL). */
public class ValidatorFactory {

	public Validator make() {
		return new SelectQueryValidator();
	}
}
