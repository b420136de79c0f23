package com.talrarex.util.plugin;

/**
 * Klasa przechowuje informacje o konfiguracji wtyczki pobrane z pliku konfiguracji {@link XmlConfiguration}
 *
 */
public class Configuration {
	private String entryFileName;
	
	private String id;
	private String name;

	/**
	 * The no-argument constructor and the setters let XmlConfiguration's Digester create this
	 * object empty and then fill it from the attributes of the plugin element.
	 */
	public Configuration() {
		
	}
	
	/**
	 * @param entryFileName nazwa pliku wejściowego, który zostanie wyświetlony po wybraniu wtyczki. 
	 * Nazwa pliku powinna się znajdować w katalogu root folderu z rozpakowaną wtyczką. 
	 * W przypadku aplikacji SPA plikiem wejściowym będzie {@code index.html}
	 * @param id identyfikator wtyczki
	 * @param name nazwa wtyczki 
	 */
	public Configuration(String entryFileName, String id, String name) {
		this.entryFileName = entryFileName;
		this.id = id;
		this.name = name;
	}
	
	/**
	 * @return nazwa pliku wejściowego, który zostanie wyświetlony po wybraniu wtyczki.
	 */
	public String getEntryFileName() {
		return entryFileName;
	}
	
	/**
	 * @return identyfikator wtyczki
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @return nazwa wtyczki
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param entryFileName nazwa pliku wejściowego, który zostanie wyświetlony po wybraniu wtyczki. 
	 * Nazwa pliku powinna się znajdować w katalogu root folderu z rozpakowaną wtyczką. 
	 * W przypadku aplikacji SPA plikiem wejściowym będzie {@code index.html}
	 */
	public void setEntryFileName(String entryFileName) {
		this.entryFileName = entryFileName;
	}
	
	/**
	 * @param id identyfikator wtyczki
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @param name nazwa wtyczki
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sprawdza czy wszystkie pola obiektu są ustawione poprawnie
	 * @return {@code true} jeśli wszystkie pola są ustawione poprawnie, {@code false} w przeciwnym przypadku 
	 */
	public boolean validate() {
		// Null checks come before isEmpty, so a missing attribute gives false rather than a
		// NullPointerException. A value made only of spaces still passes.
		return id != null && name != null && entryFileName != null
				&& !id.isEmpty() && !name.isEmpty() && !entryFileName.isEmpty();
	}
}
