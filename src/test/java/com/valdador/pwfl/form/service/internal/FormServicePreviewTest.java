/*
 * Loads the sample process definition once and rewrites the decision field's description into
 * extended attributes. These make the field required and a list box of accept and reject. Each
 * check then calls the preview acceptance of the review activity with a single decision value.
 * Three calls cover an empty value, a value outside the list and an allowed value.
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
	private static String xpdl;

	@BeforeClass
	public static void configure() throws Exception {
		// The engine is configured once for the class, with no properties, before the test beans
		// are installed.
		Shark.configure(new Properties());
		beans = TestBeans.install();
		// The path is relative to the working directory, so the test must run from the module
		// root.
		String sample = new String(Files.readAllBytes(Paths.get("src/main/resources/xpdl/sample.xpdl")), StandardCharsets.UTF_8);
		// In XML, &#10; is a newline, so VALUES holds two lines, accept and reject. The replace
		// changes nothing unless the sample holds this exact description element.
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
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		parameters.put("decision", new String[] { decision });
		// Each call builds a fresh service and passes only the decision parameter, so the three
		// calls share no state.
		return new FormServiceImpl().acceptPreview(null, xpdl, "sample_process", "review", "", "tester", null, parameters, false,
				Locale.ENGLISH);
	}

	@Test
	public void requiredAndListValuesAreChecked() {
		ActivityAcceptance empty = preview("");
		assertFalse(empty.isSuccess());
		// An empty value breaks just the required rule, giving exactly one error for the field.
		assertEquals(1, empty.getErrors().get("decision").size());

		ActivityAcceptance other = preview("maybe");
		assertFalse(other.isSuccess());
		assertTrue(other.getErrors().containsKey("decision"));

		ActivityAcceptance chosen = preview("reject");
		assertTrue(chosen.isSuccess());
		assertTrue(chosen.getErrors().isEmpty());
	}
}
