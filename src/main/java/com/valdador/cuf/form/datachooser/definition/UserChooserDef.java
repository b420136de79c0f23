/*
 * Describes the user chooser to the form designer under the single id "user_chooser": getDef names
 * UserChooser as the class to run, and getMappings and getCustomKeys turn the two static tables
 * into Mappings and CustomKeys objects, one per row. No answer depends on procId or actDefId, and
 * every call builds new lists.
 */
package com.valdador.cuf.form.datachooser.definition;

import java.util.ArrayList;
import java.util.List;

import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.talrarex.util.form.datachooser.StandardDataChooserDef;
import com.valdador.cuf.form.datachooser.UserChooser;

/**
 * Definition of the user data chooser for the form designer: the class that lists the users, the
 * columns it gives (mappings) and the settings it reads (custom keys, each also readable from a
 * form variable named by the key with the suffix "Var"; lists are separated by ';').
 */
public class UserChooserDef implements StandardDataChooserDef {

	public static final String ID = "user_chooser";

	/**
	 * Each row is {column id, label shown in the designer}; getMappings marks every column as
	 * displayed.
	 */
	private static final String[][] MAPPINGS = {
			{ "userName", "Login" },
			{ "firstName", "Imię" },
			{ "lastName", "Nazwisko" },
			{ "fullName", "Imię i nazwisko" },
			{ "reverseName", "Nazwisko i imię" },
			{ "email", "E-mail" },
			{ "orgUnit", "Jednostki organizacyjne (z joinOrgUnits)" },
			{ "superiors", "Loginy przełożonych (z joinSuperiors)" },
			{ "superiorsNames", "Przełożeni (z joinSuperiors)" } };

	/**
	 * Each row is {key id, label, allowed values separated by ';'}; an empty third entry means the
	 * key takes free input.
	 */
	private static final String[][] CUSTOM_KEYS = {
			{ "groups", "Grupy, do których należą użytkownicy", "" },
			{ "excludedGroups", "Grupy, których użytkownicy są pomijani", "" },
			{ "excludedUsers", "Pomijani użytkownicy (loginy)", "" },
			{ "roles", "Role, każda jako pakiet:proces:rola", "" },
			{ "ouSymbols", "Symbole jednostek organizacyjnych", "" },
			{ "subOrgUnits", "Z jednostkami podrzędnymi", "false;true" },
			{ "filterBy", "Pola filtrowania", "" },
			{ "sortBy", "Pola sortowania", "" },
			{ "joinOrgUnits", "Dołącz jednostki organizacyjne", "false;true" },
			{ "joinSuperiors", "Dołącz przełożonych", "false;true" },
			{ "filterWords", "Filtruj po każdym słowie", "false;true" } };

	@Override
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		ids.add(ID);
		return ids;
	}

	@Override
	public Definition getDef(String procId, String actDefId) {
		Definition d = new Definition();
		d.setClasspath(UserChooser.class.getName());
		d.setName("Użytkownicy");
		d.setDescr("Wybór użytkownika systemu");
		return d;
	}

	@Override
	public List<FormCriteria> getFormCriteria(String procId, String actDefId) {
		// This chooser defines no form criteria, so the list is always empty.
		return new ArrayList<FormCriteria>();
	}

	@Override
	public List<Mappings> getMappings(String procId, String actDefId) {
		List<Mappings> list = new ArrayList<Mappings>();
		for (String[] m : MAPPINGS) {
			Mappings mapping = new Mappings();
			mapping.setId(m[0]);
			mapping.setDescr(m[1]);
			mapping.setDisplay("true");
			list.add(mapping);
		}
		return list;
	}

	@Override
	public List<CustomKeys> getCustomKeys(String procId, String actDefId) {
		List<CustomKeys> list = new ArrayList<CustomKeys>();
		for (String[] k : CUSTOM_KEYS) {
			CustomKeys key = new CustomKeys();
			key.setId(k[0]);
			key.setDescr(k[1]);
			// Every key starts with an empty value.
			key.setValue("");
			// "false;true" splits into ["false", "true"]; when the entry is empty, no available
			// values are set.
			if (!k[2].isEmpty()) {
				key.setAvailableValues(k[2].split(";"));
			}
			list.add(key);
		}
		return list;
	}
}
