/*
 * Reuses the SuplierName chooser. It passes every argument through, then adds supplier, email and
 * contactname keys to each returned row by copying supplier_name, supplier_email_address and
 * supplier_contact_name. The size is read from that same instance after the result call and kept
 * in the static size.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RFQSupplier {
	public static Logger log = Logger.getLogger(RFQSupplier.class);
	public static int size=0;

	public List<Map<String, Object>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		SuplierName dcPR = new SuplierName();
		
		results = dcPR.getDataChooserResult(mStartItem, mNumItems, mOrderProperty, mOrderDirection, mCriteria, mCustomKeys);
		// copy supplier fields under the keys this chooser returns
		for(Map<String,Object> map : results) {
			map.put("supplier", map.get("supplier_name"));
			map.put("email", map.get("supplier_email_address"));
			map.put("contactname", map.get("supplier_contact_name"));
		}
		// Asked after the result call on the same instance, so the size matches the search just
		// made.
		size = dcPR.getDataChooserResultSize(mCriteria, mCustomKeys);
			
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}
}
