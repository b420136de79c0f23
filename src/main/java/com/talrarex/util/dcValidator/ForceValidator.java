/*
 * Validates a DataChooser value by calling its servlet class through PlusClassLoader. validate
 * uses the servlet's own validateResults when the class has a method of that name, otherwise
 * validateUsingDefaultMethod. That method fetches records with getDataChooserResult and looks for
 * a row matching the value and every expected mapping. On success the whole record list goes into
 * CacheDC under the activity id, name, criteria and custom keys, for CacheValidator to read later.
 * Numeric variables, chosen by isNumberVariable from the DataField, are compared as doubles
 * accepting comma or dot decimals.
 */
package com.talrarex.util.dcValidator;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.CacheDC;
import com.talrarex.util.dcValidator.CacheValidator.DcServletResultForActivityId;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceValidator implements DCValidator {

	DataChooserToValidate dctv;
	private static Logger log = LoggerFactory.getLogger(ForceValidator.class);
	/**
	 * Stays null unless a failure path assigns it, and it is never cleared; read it through
	 * getValidationError after validate.
	 */
	private DcValidationError validationError;
	private DataFields dataFields;
	
	public ForceValidator(DataChooserToValidate dctv, DataFields dataFields) {
		this.dctv = dctv;
		this.dataFields = dataFields;
	}

	/**
	 * Pozwala wykonac walidacje na DataChooserze.
	 */
	public boolean validate() {
		try {
			log.debug("Rozpoczynam force walidacje DC: " + dctv.getName());
			long start = System.currentTimeMillis();
			boolean check = false;
			PlusClassLoader loader = new PlusClassLoader();
			/*
			 * Jesli datachooser pusty -> zwracamy true
			 */
			if (!dctv.getValue().equals("")) {
				try {
					/*
					 * Sprawdzam, czy servlet udostepnia metode validateResults
					 */
					Set<String> methodNames = loader.getClassMethodNames(dctv.getServlet(), false);
					// The method is detected by name only; its parameter types are not checked
					// here.
					if(methodNames.contains("validateResults")){
						check = validateUsingInterfaceMethod();
					}else{
						check = validateUsingDefaultMethod();
					}
					
					
				} catch (ClassNotFoundException e) {
					log.error("Nie znaleziono klasy odpowiedzialnej za obsługę DataChoosera",e);
					// A missing servlet class leaves check false and records an error carrying
					// only the DataChooser name.
					validationError = new DcValidationError(dctv.getName());
				}
			}else{
				check=true;
			}
			long stop = System.currentTimeMillis();
			log.debug("Zwalidowano. Wynik: "+check);
			log.debug("Czas walidacji " + dctv.getName() + " "
					+ ((stop-start)/1000.0) + "s");

			return check;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	private boolean validateUsingDefaultMethod(){
		log.debug("Waliduje: "+dctv.name+" przy użyciu domyślnej metody");
		PlusClassLoader loader = new PlusClassLoader();
		// The query entry is written into the DataChooser's own criteria map, which is later used
		// for the cache key. buildKey skips this key, so the stored key still matches one built
		// from criteria without it.
		dctv.criteria.put("GetDataChooserContentServlet_parameter_query", dctv.value);
		Object[] oMethodArgs = new Object[] {
				0,
				Integer.MAX_VALUE,
				"",
				"",
				dctv.criteria,
				dctv.customKeys
		};
		// Integer.TYPE rather than Integer.class makes reflection look for int parameters; the
		// autoboxed 0 and Integer.MAX_VALUE are passed to them. The order must match oMethodArgs.
		Class<?>[] cMethodArgs = new Class[] {
				Integer.TYPE,
				Integer.TYPE,
				String.class,
				String.class,
				java.util.Map.class,
				java.util.Map.class
		};

		List<Map<String, String>> records = (List<Map<String, String>>) loader.executeClassMethod(dctv.servlet,
				"getDataChooserResult", oMethodArgs, cMethodArgs);
		try {
			if (records != null) {
				for (Map<String, String> resultMap : records) {
					// Both sides are trimmed. A row with no rootMapping entry is taken as an empty
					// value and does not match a non-empty value.
					if (defaultString(resultMap.get(dctv.rootMapping))
							.trim()
							.equals(dctv.value.trim())) {
						boolean mappingCheck = true;
						for (Map.Entry<String, Mapping> mappingEntry : dctv.getMappings()
								.entrySet()) {
							Mapping mapping = mappingEntry.getValue();
							
							if (mapping.getValue().equals("") && resultMap.get(mapping.getMappingId()) == null) {
								// Conditions where mapping not found on servlet result are accepted
								continue;
							}
							
							final String rawValue = defaultString(mapping.getValue()).trim();
							final String rawMappingValue = defaultString(resultMap.get(mapping.getMappingId())).trim();
							log.debug("ForceValidator: mapping check [variable '{}':{}] and [mapping '{}':{}]",
									new Object[] {
									mapping.getMappedEl(),
									rawValue,
									mapping.getMappingId(),
									rawMappingValue});
							
							boolean compareRawValues = true;
							
							// isNumberVariable returns false for a null field, so a variable
							// missing from dataFields falls through to the string comparison.
							final DataField mappedField = dataFields.getDataField(mapping.getMappedEl());
							if (isNumberVariable(mappedField)) {
								// Special validation of number (float/real) values
								log.debug("ForceValidator: NUMBER mapping check: {} == {}",
										rawValue,
										rawMappingValue);
								try {
									// Example: variable "12,50" and servlet "12.5" both parse to
									// 12.5 and match. A value that fails to parse, such as "", is
									// caught below and falls back to the string comparison.
									Double value = Double.valueOf(rawValue.replace(",", "."));
									Double mappingValue = Double.valueOf(rawMappingValue.replace(",", "."));
									if (!value.equals(mappingValue)) {
										log.debug("ForceValidator: mapping value invalid: {} != {}", value, mappingValue);
										validationError = new DcValidationError(dctv.getName(), mapping.getMappedEl());
										mappingCheck = false;
										break;
									} else {
										log.debug("ForceValidator: mapping value valid: {} == {}",
												value,
												mappingValue);
										// Marks the mapping as already decided, so the string
										// comparison below is skipped.
										compareRawValues = false;
									}
								} catch (final Exception e) {
									log.error("ForceValidator: could not compare NUMBER variables [{} == {}] due to error - falling back to standard mapping check",
											new Object[] {
											rawValue,
											rawMappingValue,
											e});
								}
							}
							
							if (!compareRawValues) {
								// Values already compared as NUMBER
								continue;
							}

							// Example: variable "3.5" and servlet "3,5" differ as strings, but the
							// comma form "3,5" matches. The reverse case, a variable "3,5" against
							// servlet "3.5", still fails here.
							final String variableValueWithComma = rawValue.replace('.', ',');
							if (!rawValue.equals(rawMappingValue)
									&& !variableValueWithComma.equals(rawMappingValue)) {
								validationError = new DcValidationError(dctv.getName(), mapping.getMappedEl());
								mappingCheck = false;
								break;	
							}
							// musze zapisac wszystkie wyniki, zaby przy walidacji znalez
							// dokladnie rekord, na ktory patrzylem podczas force walidacji
							
						}

						// All fetched records are stored, not just the matched row. add appends to
						// any list already stored under the same key.
						if (mappingCheck) {
							CacheDC cache = CacheDC.getInstance();
							DcServletResultForActivityId resultForActivityId = cache.get(dctv.getActivityId());
							resultForActivityId.add(dctv.name, dctv.getCriteria(), dctv.getCustomKeys(), records);
							return true;
						}
					}	
				}
			}
			// Reached when records are null or empty or when no row matched. This overwrites any
			// per-variable error that a failed mapping in an earlier row set.
			validationError = new DcValidationError(dctv.getName());
			return false;
		} catch (NullPointerException npe) {
			log.error(
					"Wystapil blad podczas walidacji DC ( Najprawdopodobniej nie zostal" +
					" zwrocony mapping przez servlet kliencki )",
					npe);
			return false;
		}
	}
	
	private boolean validateUsingInterfaceMethod(){
		log.debug("Waliduje: "+dctv.name+" przy użyciu metody validateResults");
		PlusClassLoader loader = new PlusClassLoader();
		dctv.criteria.put("GetDataChooserContentServlet_parameter_query", dctv.value);
		Object[] oMethodArgs = new Object[] {
				dctv.criteria,//dc value po kluczach
				dctv.customKeys,//dc custom keys po kluczach
				dctv.mappings
		};
		Class<?>[] cMethodArgs = new Class[] {
				java.util.Map.class,
				java.util.Map.class,
				java.util.Map.class
		};

		// The Boolean result is unboxed; a null return throws NullPointerException, which validate
		// catches and turns into false. This path never sets validationError.
		boolean result = (Boolean) loader.executeClassMethod(dctv.servlet,"validateResults", oMethodArgs, cMethodArgs);
		return result;
	}

	public DcValidationError getValidationError() {
		return validationError;
	}
	
	/**
	 * Three checks in order: a java type of Double, a basic type of FLOAT or INTEGER, or a SUBTYPE
	 * extended attribute of AMOUNT. INTEGER variables are therefore also compared as doubles, so
	 * "5" matches "5.0".
	 */
	private boolean isNumberVariable(final DataField dataField) {
		if (dataField == null) {
			return false;
		}
		
		// Check by java type (form validator)
		final DataType dataType = dataField.getDataType();
		if (Double.class.getName().equals(dataType.getJavaType())) {
			return true;
		}
				
		// Check by ETR variable type
		final XMLElement type = dataType.getDataTypes().getChoosen();
		// A null chosen type fails instanceof, so the check moves on to the extended attribute.
		if (type instanceof BasicType) {
			final String typeName = ((BasicType) type).getType();
			if ("FLOAT".equals(typeName)
					|| "INTEGER".equals(typeName)) {
				return true;
			}
		}
		
		// Check by extended attribute (SUBTYPE)
		final ExtendedAttribute amount = dataField.getExtendedAttributes()
				.getFirstExtendedAttributeForName("SUBTYPE");
		if (amount != null && "AMOUNT".equals(amount.getVValue())) {
			return true;
		}
		
		return false;
	}
	
	private String defaultString(final String string) {
		return string == null ? "" : string;
	}
}
