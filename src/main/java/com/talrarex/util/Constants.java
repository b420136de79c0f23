package com.talrarex.util;

public class Constants {

	public static final String SHARK_PROCESS_VARIABLE_COMPLETED_SURVEY_RESULTS = "completedSurveyResults";
	public static final String SHARK_PROCESS_VARIABLE_SUBMIT_SURVEY_EXCEPTION_MESSAGE = "submitSurveyExceptionMessage";
	public static final String SHARK_PROCESS_VARIABLE_SURVEY_DONE = "surveyDone";
	public static final String SHARK_PROCESS_VARIABLE_SURVEY_TYPE = "surveyType";

	public static final String SHARK_SURVEY_CLIENT_ENGINE_NAME = "KlientTestowy";
	public static final String SURVEY_XPDL_NAME = "Survey.xpdl";
	// for example if you have process variable prefix test and
	// later xpdl variables: testp1, testp2..., you need to put here
	// "testp" to get just testp1, testp2...
	public static final String SURVEY_TYPE_PREFIX = "testpl";
	public static final String SHARK_PROCESS_VARIABLE_YES_COUNT = "yesCount";
	public static final String SHARK_PROCESS_VARIABLE_NO_COUNT = "noCount";
	// RegExp
	public static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085\f]";
}
