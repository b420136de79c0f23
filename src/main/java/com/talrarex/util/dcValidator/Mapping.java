package com.talrarex.util.dcValidator;

/**
 * Trzyma mapowanie dla validacji DataChoosera.
 * 
 * Index Mapping - ID Mapowania
 * @mappedEl - Zmienna na grubasie w którą przepisane mają być wartości ze wskazanego 
 *             elementu w mappingu			
 * @value - Wartość oczekiwana ze wskazanego elementu w mappingu (elementy nie są sprawdzane 
 *          jeśli zmienna value jest pusta) 
 */
public class Mapping {

	/**
	 * Index Mapping - ID Mapowania
	 */
	private final String mappingId;
	/**
	 * Zmienna na grubasie w którą przepisane mają być wartości ze wskazanego 
	 *             elementu w mappingu
	 */
	private final String mappedEl;
	
	/**
	 * Wartość oczekiwana ze wskazanego elementu w mappingu (elementy nie są sprawdzane 
	 *          jeśli zmienna value jest pusta)
	 */
	private final String value;
	
	/**
	 * A null value is stored as "", so validators can test getValue().equals("") to mean "no
	 * expected value". mappingId and mappedEl may still be null.
	 */
	public Mapping(final String mappingId, final String mappedEl, final String value) {
		this.mappingId = mappingId;
		this.mappedEl = mappedEl;
		// Compare empty value nulls
		this.value = value == null ? "" : value;
	}

	/**
	 * Index Mapping - ID Mapowania
	 */
	public String getMappingId() {
		return mappingId;
	}

	public String getMappedEl() {
		return mappedEl;
	}

	public String getValue() {
		return value;
	}

}
