/*
 * Describes the ConditionalMoveField auto-update to the form framework. It gives one id, a
 * definition that names the servlet by its fully qualified class name, four data sources and one
 * destination. Every method builds new lists on each call and ignores sId and sLanguage, so the
 * same descriptions come back for any id or language.
 */
package com.valdador.pwfl.client.servlets.defs;

import com.talrarex.util.form.autoupdate.DataSource;
import com.talrarex.util.form.autoupdate.Definition;
import com.talrarex.util.form.autoupdate.Destination;
import com.talrarex.util.form.autoupdate.StandardAutoUpdateDef;

import java.util.ArrayList;
import java.util.List;

public class ConditionalMoveFieldConf implements StandardAutoUpdateDef {

	@Override
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		ids.add("ConditionalMoveField");
		return ids;
	}

	@Override
	public Definition getDef(String sId, String sLanguage) {
		Definition definition = new Definition();
		definition.setName("Warunkowe przepisywanie wartości");
		definition.setDescr("Warunkowo przepisuje jedną wartość do drugiej");
		definition.setType("Servlet");
		// This class name is a plain string, so the compiler does not check it. Renaming or moving
		// the servlet class requires changing it here too.
		definition.setTaskName("com.valdador.pwfl.client.servlets.ConditionalMoveField");
		return definition;
	}

	@Override
	public List<DataSource> getDataSources(String sId, String sLanguage) {
		// The four sources are, in order: the condition field, the condition value, the source for
		// a true condition and the source for a false one. This matches the order of param to
		// param3 in ConditionalMoveField.
		List<DataSource> dataSources = new ArrayList<DataSource>();
		DataSource dataSource = new DataSource();
		dataSource.setDescr("Pole warunku");
		dataSources.add(dataSource);
		dataSource = new DataSource();
		dataSource.setDescr("Wartość warunku");
		dataSources.add(dataSource);
		dataSource = new DataSource();
		dataSource.setDescr("Pole źródłowe dla prawdziwego warunku");
		dataSources.add(dataSource);
		dataSource = new DataSource();
		dataSource.setDescr("Pole źródłowe dla nieprawdziwego warunku");
		dataSources.add(dataSource);
		return dataSources;
	}

	@Override
	public List<Destination> getDestinations(String sId, String sLanguage) {			
		// There is a single target field, which matches the one dest item the servlet writes.
		List<Destination> destinations = new ArrayList<Destination>();
		Destination destination = new Destination();
		destination.setDescr("Pole docelowe");
		destinations.add(destination);	
		return destinations;
	}
}
