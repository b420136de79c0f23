/*
 * Tests FormServiceImpl.acceptPreview on the sample process definition changed in memory: the
 * review decision's description is replaced by extended attributes that make it a required list
 * box with the values accept and reject. The engine and the beans are set up once for the class.
 * Each preview passes the decision and comment parameters and checks the returned success flag,
 * the errors per field, and the messages.
 */
package com.valdador.pwfl.form.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.util.TestBeans;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Accepting a task in the designer's preview: the sample's review form with its decision made a
 * required list of accept/reject is checked against what the user entered, without an engine process.
 */
public class FormServicePreviewTest {
	private static TestBeans beans;
	/**
	 * The edited definition is shared by the tests; the validator test derives its own copy from
	 * it.
	 */
	private static String xpdl;

	@BeforeClass
	public static void configure() throws Exception {
		Shark.configure(new Properties());
		beans = TestBeans.install();
		// The path is relative to the working directory, so the test must run from the project
		// root.
		String sample = new String(Files.readAllBytes(Paths.get("src/main/resources/xpdl/sample.xpdl")), StandardCharsets.UTF_8);
		// The replacement matches exact text, so if the sample's description changes, xpdl stays
		// unchanged. &#10; is an XML newline, which here separates the list values.
		xpdl = sample.replace("<Description>accept or reject</Description>",
				"<ExtendedAttributes><ExtendedAttribute Name=\"REQUIREMENT\" Value=\"YES\"/>"
						+ "<ExtendedAttribute Name=\"SUBTYPE\" Value=\"LISTBOX\"/>"
						+ "<ExtendedAttribute Name=\"VALUES\" Value=\"accept&#10;reject\"/></ExtendedAttributes>");
	}

	@AfterClass
	public static void restore() {
		beans.close();
	}

	private static ActivityAcceptance preview(String decision) {
		// No action and no comment; only the decision varies.
		return preview(xpdl, "", decision, null);
	}

	private static ActivityAcceptance preview(String definition, String action, String decision, String comment) {
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		parameters.put("decision", new String[] { decision });
		parameters.put("comment", new String[] { comment });
		// The arguments that are null or false are the same for every preview.
		return new FormServiceImpl().acceptPreview(null, definition, "sample_process", "review", action, "tester", null, parameters,
				false, Locale.ENGLISH);
	}

	@Test
	public void requiredAndListValuesAreChecked() {
		// An empty decision gives exactly one error, "maybe" is not among the list values, and
		// "reject" passes with no errors.
		ActivityAcceptance empty = preview("");
		assertFalse(empty.isSuccess());
		assertEquals(1, empty.getErrors().get("decision").size());

		ActivityAcceptance other = preview("maybe");
		assertFalse(other.isSuccess());
		assertTrue(other.getErrors().containsKey("decision"));

		ActivityAcceptance chosen = preview("reject");
		assertTrue(chosen.isSuccess());
		assertTrue(chosen.getErrors().isEmpty());
	}

	/** The action's validator (ValidateNetSum: summed variable, form value, message) gets its parameters in order. */
	@Test
	public void actionValidatorGetsItsParametersInOrder() {
		// This adds a validator and three ordered parameters to the accept action, again separated
		// by newlines.
		String summed = xpdl.replace("actionName=accept\"", "actionName=accept&#10;validator=com.valdador.client.validators.ValidateNetSum"
				+ "&#10;parameter=comment&#10;parameter=15&#10;parameter=Net amounts differ\"");
		// The comment 10;5 sums to 15 and matches the given 15, so acceptance succeeds.
		assertTrue(preview(summed, "accept", "accept", "10;5").isSuccess());

		// The comment 10;6 sums to 16, so acceptance fails and the third parameter becomes the
		// only message.
		ActivityAcceptance differs = preview(summed, "accept", "accept", "10;6");
		assertFalse(differs.isSuccess());
		assertEquals(Arrays.asList("Net amounts differ"), differs.getMessages());
	}
}
