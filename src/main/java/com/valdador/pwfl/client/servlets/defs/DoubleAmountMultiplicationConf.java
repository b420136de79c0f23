/*
 * Describes the DoubleAmountMultiplication auto-update to the form framework. It gives one id, a
 * definition that points at the servlet class, three data sources and two destinations. The lists
 * are rebuilt on every call, and sId and sLanguage do not affect the result.
 */
package com.valdador.pwfl.client.servlets.defs;

import com.talrarex.util.form.autoupdate.DataSource;
import com.talrarex.util.form.autoupdate.Definition;
import com.talrarex.util.form.autoupdate.Destination;
import com.talrarex.util.form.autoupdate.StandardAutoUpdateDef;

import java.util.ArrayList;
import java.util.List;

public class DoubleAmountMultiplicationConf implements StandardAutoUpdateDef {

	@Override
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		ids.add("DoubleAmountMultiplication");
		return ids;
	}

	@Override
	public Definition getDef(String sId, String sLanguage) {
		Definition definition = new Definition();
		definition.setName("Mnożenie dwóch wartości przez jedną mnożną");
		definition.setDescr("Mnożenie dwóch wartości przez jedną mnożną");
		definition.setType("Servlet");
		// This must stay equal to the servlet's fully qualified class name. As a string literal,
		// it is not updated by a rename.
		definition.setTaskName("com.valdador.pwfl.client.servlets.DoubleAmountMultiplication");
		return definition;
	}

	@Override
	public List<DataSource> getDataSources(String sId, String sLanguage) {
		// The common multiplier comes first, then the first and second multiplicands. This mirrors
		// param, param1 and param2 in the servlet.
		List<DataSource> dataSources = new ArrayList<DataSource>();
		DataSource dataSource = new DataSource();
		dataSource.setDescr("Wspólny mnożnik");
		dataSources.add(dataSource);
		dataSource = new DataSource();
		dataSource.setDescr("Pierwsza mnożna");
		dataSources.add(dataSource);
		dataSource = new DataSource();
		dataSource.setDescr("Druga mnożna");
		dataSources.add(dataSource);
		return dataSources;
	}

	@Override
	public List<Destination> getDestinations(String sId, String sLanguage) {			
		// The first product and the second product are listed in the same order as the servlet's
		// dest and dest1 items.
		List<Destination> destinations = new ArrayList<Destination>();
		Destination destination = new Destination();
		destination.setDescr("Pierwszy iloczyn");
		destinations.add(destination);
		destination = new Destination();
		destination.setDescr("Drugi iloczyn");
		destinations.add(destination);
		return destinations;
	}
}
