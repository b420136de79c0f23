/*
 * Builds rows from a per-company virtual table, restricted to records for one department, and adds
 * osoba_merytoryczna to the columns listed in AcceptancePath_Department.VCOLUMNS. When
 * osoba_merytoryczna_login is among those columns, it looks that login up through UserFinder. If a
 * user is found, that user's full name becomes the osoba_merytoryczna value. The typed filter is
 * matched case-insensitively against the name and the login, and rows with identical content are
 * dropped. The list is then cut to one page, while size keeps the full count for
 * getDataChooserResultSize.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementacja: Osoba merytoryczna
 * 
 * Lista dostępnych osoby merytorycznych.
 * 
 * Data chooser de pobierający dane z tabeli wirtualnej pf_sciezki_akceptacji_<symbol_spolki>
 * 
 * Lista ta ma zamiast nazwy osoby przechowywać login osoby. W filtrze podpowiedzi ma wyświetlać 
 * zarówno nazwę jak i login.
 */
public class SubstantivePerson implements DataChooser{
	
	public static Logger log = Logger.getLogger(SupplierNip.class);

	/**
	 * Static and shared by all instances; it holds the pre-paging count from the latest call.
	 */
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, 
			int limit, String mSortProperty, String mSortDirection, Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// Reset first so that any exception below leaves 0 rather than the previous total.
		size = 0;
		try {
			String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			String department = mCriteria.get("sciezka_akceptacjidzial");
			// Example: symbol ABC gives pf_sciezki_akceptacji_ABC. A null symbol makes replace
			// throw, and the catch returns an empty list.
			String vTable = "pf_sciezki_akceptacji_<symbol_spolki>".replace("<symbol_spolki>", companySymbol);
			
			// Only the shared column list is checked; the extra osoba_merytoryczna column is not
			// part of this test.
			if(ClientUtils.checkIfVTableAndVColumnsExists(vTable, AcceptancePath_Department.VCOLUMNS)) {
				//table exists
				String[] tmpVColumns = new String[AcceptancePath_Department.VCOLUMNS.length+1];
				System.arraycopy(
						AcceptancePath_Department.VCOLUMNS, 0, tmpVColumns, 0, AcceptancePath_Department.VCOLUMNS.length);
				// Appended last, so it is read after any login lookup in the same record has
				// replaced it with the full name.
				tmpVColumns[AcceptancePath_Department.VCOLUMNS.length] = "osoba_merytoryczna";
				
				//filtrowanie po sciezka_akceptacjidzial
				Map<String, String> conditions = new HashMap<String, String>();
				conditions.put("sciezka_akceptacjidzial", department);
				List<Record> records = VRecord.getRecordsWhere(vTable, conditions);
				
				String[] filterColumns = new String[] {"osoba_merytoryczna","osoba_merytoryczna_login"};
				
				UserFinder uf = FinderFactory.getUserFinder();
				
				for(Record record : records) {
					Map<String, String> oneRow = new HashMap<String, String>();
					// A null filter throws on the first record, so the catch returns an empty list
					// with size 0.
					boolean filterMatch = filter.isEmpty() || filterColumns.length==0;
					for(int i=0 ; i<tmpVColumns.length ; i++) {
						// A stored value that is not a String would throw ClassCastException here
						// and abandon the whole lookup.
						String value = (String) record.getValue(tmpVColumns[i]);
						if(value==null) value = "";
						
						if(tmpVColumns[i].equalsIgnoreCase("osoba_merytoryczna_login")) {
							User user = uf.findByUserName(value);
							if(user != null) {//obsadzić osobę merytoryczną
								// This changes the record, not oneRow; the name reaches the row
								// when the last column is read later in this loop.
								record.setValue("osoba_merytoryczna", user.getFullName(), "String");
							}
						}
						
						//Filter logic
						if(!filter.isEmpty() && Arrays.asList(filterColumns).contains(tmpVColumns[i])) {
							// This is a case-insensitive substring test: for example, the filter
							// ab matches xAbc. A match in either filter column is enough.
							if( value.toLowerCase().contains(filter.toLowerCase()) )
								filterMatch = true;
						}
						
						oneRow.put(tmpVColumns[i], value);
					}
					
					if(filterMatch==true) {
						// List.contains compares maps by content, so a record that repeats an
						// earlier row's values is skipped; each check scans the whole list.
						if( results.contains( oneRow ) == false )
							results.add( oneRow );
					}
				}
			}
			else {
				//table does not exist
				log.debug("Brak tabeli: "+vTable+" lub jednej z kolumn "+Arrays.asList(AcceptancePath_Department.VCOLUMNS).toString()+".");
			}
			
			
			//stronicowanie wyników
			size = results.size();
			// Example: startItem 20, limit 10 and 25 rows give toIndex 30, clamped to 25, so rows
			// 20 to 24 are returned.
			int toIndex = startItem + limit;
			if(toIndex>=results.size()) {
				toIndex = results.size();
			}
			// A startItem beyond the row count gives an empty page.
			results = results.subList(Math.min(startItem, toIndex), toIndex);
			
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		// Unlike PaymentWay, it does not rerun the lookup; it returns the count left by the last
		// getDataChooserResult call.
		return size;
	}
	
}
