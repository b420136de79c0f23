/*
 * Checks, without a database, that a category's export DTO carries its parameters' key, type and
 * value, and that export categories sort by key.
 */
package com.valdador.pwfl.web.dto.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CategoryExportDtoTest {

	/** The export of a category carries each parameter's key, type and stored value; an unset value stays null. */
	@Test
	public void exportCarriesParametersOfCategory() {
		Category mail = new Category("Mail");
		SystemParameter port = new SystemParameter(mail, ParameterType.INTEGER, "smtpPort");
		// Values are set as strings, even for an INTEGER parameter.
		port.setValue("25");
		// The parameter is added to the category's own list, since the constructor alone is not
		// relied on to link it.
		mail.getSystemParameters().add(port);

		CategoryExportDto dto = CategoryExportDto.create(mail);

		assertEquals("Mail", dto.getKey());
		SystemParameterExportDto exported = dto.getParameters().get(0);
		assertEquals("smtpPort", exported.getKey());
		assertEquals("INTEGER", exported.getType());
		assertEquals("25", exported.getValue());

		SystemParameter host = new SystemParameter(mail, ParameterType.STRING, "smtpHost");
		// Converts a parameter on which setValue was never called.
		assertNull(SystemParameterExportDto.convert(host).getValue());
	}

	/** Categories of an export sort by key without regard to case. */
	@Test
	public void categoriesSortIgnoringCase() {
		List<CategoryExportDto> categories = new ArrayList<>();
		for (String key : Arrays.asList("mail", "Archive", "LDAP")) {
			// Only the key is set, since sorting compares nothing else.
			CategoryExportDto dto = new CategoryExportDto();
			dto.setKey(key);
			categories.add(dto);
		}
		Collections.sort(categories);
		// The expected order, "Archive", "LDAP", "mail", mixes upper- and lower-case first
		// letters.
		assertEquals(Arrays.asList("Archive", "LDAP", "mail"), Arrays.asList(categories.get(0).getKey(), categories.get(1).getKey(), categories.get(2).getKey()));
	}
}
