package com.talrarex.util.plugin;

/**
 * Klasa opowiada za obsługę błędów związanych z próbą 
 * wypakowania zawartości pliku JAR wtyczki na serwer 
 *
 */
public class JarExtractException extends Exception {
	private static final long serialVersionUID = -264057891604409485L;
	
	public JarExtractException() {
		
	}
	
	public JarExtractException(String message) {
		super(message);
	}
	
	/**
	 * PluginManager.extract uses this constructor to wrap every extraction failure, including an
	 * entry that points outside the plugin folder.
	 */
	public JarExtractException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public JarExtractException(Throwable cause) {
		super(cause);
	}
}
