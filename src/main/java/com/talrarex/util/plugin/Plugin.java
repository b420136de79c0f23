package com.talrarex.util.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

/**
 * Klasa opakowująca plik wtyczki
 *
 */
public class Plugin {
	private static final Logger LOG = Logger.getLogger(Plugin.class);
	
	private Configuration configuration;
	private File dir;
	private File jar;
	private String jarMd5;
	
	/**
	 * Konstruktor tworzący opakowanie wokół pustego pliku wtyczki.
	 * Zdefiniowanie ścieżki tworzona jest na podstawie ścieżki pliku jar i zawartości
	 * pliku konfiguracji XML 
	 * 
	 * @param pluginJar plik wtyczki
	 * @param pluginsDir katalog wtyczek na serwerze (w tym katalogu stworzony będzie folder o nazwie 
	 * dokładnie takiej jak zawartość tagu {@code id} z pliku konfiguracji XML.
	 * 
	 * @throws Md5CalculationException jeśli nie uda się obliczyć sumy kontrolnej MD5 pliku wtyczki
	 * @throws ConfigurationReadException jeśli nie uda się przeczytać pliku konfiguracji XML we wtyczce
	 */
	Plugin(File pluginJar, File pluginsDir) throws Md5CalculationException, ConfigurationReadException {
		jar = pluginJar;
		// The checksum is computed first and the configuration read second. dir comes last because
		// it needs the id. It is built from the id as written, and PluginManager.extract rejects
		// an id that resolves outside the plugins folder.
		jarMd5 = calculateMd5();
		configuration = readConfiguration();
		dir = new File(pluginsDir, configuration.getId());
	}
	
	/**
	 * @return obiekt przechowujący informację o konfiguracji wtyczki
	 */
	public Configuration getConfiguration() {
		return configuration;
	}
	
	/**
	 * @return ciąg reprezentujący sumę kontrolną MD5 dotyczącą tej wtyczki 
	 */
	public String getJarMd5() {
		return jarMd5;
	}
	
	private String calculateMd5() throws Md5CalculationException {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(jar);
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int read;
			while ((read = inputStream.read(buffer)) > 0 ) {
				messageDigest.update(buffer, 0, read);
			}
			byte[] md5sum = messageDigest.digest();
			// Signum 1 reads the digest as a non-negative number, so the hex text has no minus
			// sign. Leading zero digits are not padded, so the text can be shorter than 32
			// characters.
			BigInteger bigInt = new BigInteger(1,md5sum);
			return  bigInt.toString(16);
		}
		catch (Exception e) {
			// Any failure becomes Md5CalculationException, including a missing file or an
			// unavailable MD5 algorithm.
			throw new Md5CalculationException("Nie udało się obliczyć sumy kontrolnej MD5 pliku wtyczki: "
					+ " [" + jar.getName() + "]", e);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} 
			catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	private Configuration readConfiguration() throws ConfigurationReadException {
		JarFile jarFile = null;
		
		try {
			jarFile = new JarFile(jar);
			// If config.xml is absent, getEntry returns null and getInputStream then throws. The
			// catch below turns that into ConfigurationReadException.
			ZipEntry zipEntry = jarFile.getEntry(PluginConstants.CONFIGURATION_FILE);
			InputStream inputStream = jarFile.getInputStream(zipEntry);
			// The XML is parsed in full here, before the finally block closes the JarFile and this
			// stream with it.
			XmlConfiguration xmlConfiguration = new XmlConfiguration(inputStream);
			
			return xmlConfiguration.getConfiguration();
		}
		catch (Exception e) {
			throw new ConfigurationReadException("Nie udało się odczytać pliku konfiguracji wtyczki: "
					+ "[" + PluginConstants.CONFIGURATION_FILE + "], z wtyczki [" + jar.getName() + "]", e);
		}
		finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			}
			catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * @return folder zawierający zawartość pliku JAR tej wtyczki
	 */
	File getDir() {
		return dir;
	}
	
	/**
	 * @return obiekt pliku JAR tej wtyczki
	 */
	File getJar() {
		return jar;
	}

	/**
	 * @param destination ścieżka nowego położenia pliku JAR tej wtyczki
	 * @return {@code true} jeśli udało się przenieść/zmienić nazwę pliku wtyczki, {@code false} w przeciwnym
	 * przypadku
	 */
	boolean renameTo(File destination) {
		// jar changes only when the move succeeds. File.renameTo can fail, for example across file
		// systems, and then the old path is kept.
		if (jar.renameTo(destination)) {
			jar = destination;
			return true;
		}
		
		return false;
	}
}
