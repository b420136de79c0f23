package com.talrarex.util.form;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.enhydra.shark.Shark;

/**
 * Builds SCRIPT tags for every .js file found under scripts/external/desktop in the web
 * application.
 */
public class ExternalJavaScripts {

	/*
	 * Korzeń katalogu zawierającego dynamicznie dodawane skrypty JavaScript.
	 */
	private static final String S_SCRIPTS_ROOT = "scripts/external/desktop";

	/**
	 * Read once when the class loads. NONE adds no cache parameter, TIMESTAMP adds the current
	 * time, and any other value is added as it stands.
	 */
	private static String cachingType = Shark.getInstance().getProperties().getProperty("ClientScripts.Caching", "NONE");

	/**
	 * Zwraca referencje (tagi SCRIPT) do skryptów JavaScript.
	 * 
	 * @return Referencje (tagi SCRIPT) jako ciąg znaków.
	 * @throws URISyntaxException
	 */
	public static String getScriptDeclarations(boolean bRecursively) throws URISyntaxException {
		StringBuilder sbResult = new StringBuilder("<!-- Dynamicznie wstawione skrypty JavaScript. Początek. -->\n");
		File fScriptsRootDir = getScriptsRootDir();
		// If the directory is missing or unreadable, an alert script is emitted in place of the
		// script tags, and the page still gets both marker comments.
		if (fScriptsRootDir.isDirectory() && fScriptsRootDir.canRead()) {
			String[] sScriptURIs = getScriptsURIs(fScriptsRootDir.getAbsolutePath(), bRecursively);
			for (String sScriptURI : sScriptURIs) {
				sbResult.append("<script type=\"text/javascript\" src=\"");
				sbResult.append(sScriptURI);
				sbResult.append("\"></script>\n");
			}
		} else {
			sbResult.append("<script type=\"text/javascript\"><!--");
			sbResult.append("alert('Nie udało się dodać skryptów JavaScript z katalogu scripts/external');");
			sbResult.append("//--></script>");
		}
		sbResult.append("<!-- Dynamicznie wstawione skrypty JavaScript. Koniec. -->\n");
		return sbResult.toString();
	}

	/**
	 * Zwraca listę plików JavaScript (z katalogu głównego podanego jako parametr).
	 * 
	 * @param sScriptsDirPath
	 *            Ścieżka do katalogu na dysku, którego skrypty mają być dodane.
	 * @param bRecursively
	 *            czy skrypty mają być pobierane rekurencyjnie.
	 * @return Lista plików JavaScript.
	 */
	public static List<String> getScriptsPaths(String sScriptsDirPath, boolean bRecursively) {
		File fScriptsDir = new File(sScriptsDirPath);
		// File.list returns null when the path is not a readable directory, and then the next line
		// throws.
		String[] sScriptFilePaths = fScriptsDir.list();
		List<String> lScriptFilePaths = new ArrayList<String>(sScriptFilePaths.length);
		String parameter = "";
		// With TIMESTAMP the value is taken once per call, so every file listed in one call shares
		// the same ?_dc value.
		if (cachingType.equalsIgnoreCase("TIMESTAMP")) {
			parameter = "?_dc=" + System.currentTimeMillis();
		} else if (!cachingType.equalsIgnoreCase("NONE")) {
			parameter = "?_dc=" + cachingType;
		}
		for (String sScriptFilePath : sScriptFilePaths) {
			StringBuilder sbScriptFilePath = new StringBuilder(sScriptsDirPath);
			// Adds a separator only when the path lacks one, so "a/" and "a" both give "a/x.js".
			if (sbScriptFilePath.charAt(sbScriptFilePath.length() - 1) != File.separatorChar) {
				sbScriptFilePath.append(File.separatorChar);
			}
			sbScriptFilePath.append(sScriptFilePath);
			File fScript = new File(sbScriptFilePath.toString());
			// When the listing is not recursive, subdirectories are skipped, unless a directory
			// name itself ends in .js.
			if (fScript.isDirectory() && bRecursively) {
				lScriptFilePaths.addAll(getScriptsPaths(fScript.getAbsolutePath(), bRecursively));
			} else {
				if (fScript.getName().endsWith(".js")) {
					lScriptFilePaths.add(fScript.getAbsolutePath() + parameter);
				}
			}
		}
		return lScriptFilePaths;
	}

	/**
	 * Zwraca katalog zawierający dynamicznie dodawane skrypty JavaScript.
	 * 
	 * @return Obiekt java.io.File zawierający ścieżkę do głównego katalogu dla skryptów JavaScript.
	 * @throws URISyntaxException
	 */
	private static File getScriptsRootDir() throws URISyntaxException {
		// Resolves the class location on disk and cuts it at WEB-INF/, so this only works when the
		// class is loaded from an unpacked WEB-INF; if the marker is absent, indexOf returns -1
		// and delete throws.
		StringBuilder sbScriptsDirPath = new StringBuilder(ExternalJavaScripts.class.getResource("").toURI().getPath());
		sbScriptsDirPath.delete(sbScriptsDirPath.indexOf("WEB-INF/"), sbScriptsDirPath.length());
		sbScriptsDirPath.append(S_SCRIPTS_ROOT);
		// Converts forward slashes to the platform separator so the path works on Windows.
		File fScriptsRoot = new File(sbScriptsDirPath.toString()
				.replaceAll(Matcher.quoteReplacement("/"), Matcher.quoteReplacement(File.separator)));
		return fScriptsRoot;
	}

	/**
	 * Zwraca listę adresów (ścieżek URI, bez prefiksu i serwera) skryptów JavaScript (z katalogu głównego podanego jako
	 * parametr).
	 * 
	 * @param sScriptsDirPath
	 *            Ścieżka do katalogu na dysku, którego skrypty mają być dodane.
	 * @param bRecursively
	 *            czy skrypty mają być dodawane rekurencyjnie podkatalogów.
	 * @return Lista adresów (ścieżek URI) skryptów JavaScript.
	 */
	public static String[] getScriptsURIs(String sScriptsDirPath, boolean bRecursively) {
		List<String> lScriptFilePaths = getScriptsPaths(sScriptsDirPath, bRecursively);
		String[] sScriptURIs = new String[lScriptFilePaths.size()];
		for (int i = 0; i < lScriptFilePaths.size(); i++) {
			String sScriptFilePath = lScriptFilePaths.get(i);
			sScriptFilePath = sScriptFilePath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
			// Keeps the part from scripts/external/desktop onward as the relative URI; e.g.
			// /app/scripts/external/desktop/a.js?_dc=5 becomes
			// scripts/external/desktop/a.js?_dc=5.
			sScriptURIs[i] = sScriptFilePath.substring(sScriptFilePath.indexOf(S_SCRIPTS_ROOT));
		}
		return sScriptURIs;
	}
}
