package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser for currencies, returning the CIT and VAT rates for the rate dates given in the
 * criteria.
 */
public class Currency implements DataChooser {

	public static Logger log = Logger.getLogger(SupplierNip.class);
	public static int size = 0;
	private int resultSize = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		resultSize = 0;
		try {
			String query = mCriteria
					.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			String dataKursuCit = mCriteria.get("data_kursu_cit");
			String dataKursuVat = mCriteria.get("data_kursu_vat");
			List<ClientQueryParam> params = new ArrayList<ClientQueryParam>();
			params.add(new ClientQueryParam("symbol_spolki", companySymbol));
			// Missing rate dates are sent as empty strings rather than null.
			params.add(new ClientQueryParam("data_kursu_cit",
					(dataKursuCit == null ? "" : dataKursuCit)));
			params.add(new ClientQueryParam("data_kursu_vat",
					(dataKursuVat == null ? "" : dataKursuVat)));
			List<String> mappingArray = new ArrayList<String>();
			mappingArray.add("waluta");
			mappingArray.add("opis");
			mappingArray.add("kurs_cit");
			mappingArray.add("kurs_vat");
			resultList = ClientUtils.getIfsQueryDCResults("PF - Waluta", query,
					startItem, limit, params, mappingArray);
			// zapytanie zwraca size w pierwszym elemencie listy
			// usuwamy go z wynikow
			if (resultList != null && resultList.size() > 0) {
				// The total comes from "count" in the first row, which is then removed so it is
				// not shown as a column; with an empty result the total is zero.
				size = resultSize = Integer.valueOf(resultList.get(0).get("count"));
				resultList.get(0).remove("count");
			}
		} catch (Exception e) {
			// Any failure is logged and whatever list exists at that point is returned instead of
			// rethrowing.
			log.error(e.getMessage(), e);
		}
		return resultList;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// The data chooser servlet asks a new instance for the total, so the query is run here
		// again.
		getDataChooserResult(0, 1, null, null, mCriteria, mCustomKeys);
		return resultSize;
	}

}
