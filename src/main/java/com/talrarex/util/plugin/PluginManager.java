package com.talrarex.util.plugin;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.plugin.PluginConfiguration;
import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Singleton, który umożliwia wykonywanie operacji związanych z wtyczkami.
 * Klasa jest thread-safe. Obsługuje zapis informacji o zainstalowanych wtyczkach w bazie danych.
 *
 */
public final class PluginManager {
	private static final Logger LOG = Logger.getLogger(PluginManager.class);
	
	private static final PluginManager theInstance;
	
	static {
		// The instance is created eagerly when the class loads, so getInstance needs no locking.
		theInstance = new PluginManager();
	}
	
	private PluginManager() {
		
	}
	
	/**
	 * @return jedyna instancja {@code PluginManager}
	 */
	public static PluginManager getInstance() {
		return theInstance;
	}
	
	/**
	 * @return wtyczka o zadanym identyfikatorze
	 * @param pluginId identyfikator wtyczki
	 * 
	 * @throws Md5CalculationException w przypadku nie udanej próby obliczenia sumy kontrolnej MD5 pliku wtyczki 
	 * @throws ConfigurationReadException w przypadku próby odczytania nieistniejącego pliku XML konfiguracji wtyczki 
	 */
	public Plugin getPlugin(String pluginId) throws Md5CalculationException, ConfigurationReadException {
		PluginConfiguration pluginConfiguration = PluginConfigurationDAO.getPlugin(pluginId);
		return new Plugin(new File(PluginConstants.LIBRARIES_DIR, pluginConfiguration.getPluginFileName()), 
						PluginConstants.PLUGINS_DIR); 
	}
	
	/**
	 * Instaluje wtyczkę w systemie. Plik wtyczki powinien się znajdować w podkatalogu <b>lib</b> serwisu WWW. 
	 * Jeśli plik JAR znajduje się w innym katalogu, plik jest przenoszony, w przeciwnym przypadku pozostaje w miejscu,
	 * gdzie go zastano.
	 * 
	 * Instalacja wtyczki polega na weryfikacji poprawności i unikastowości informacji zawartych w pliku konfiguracji XML.
	 * Następnie rozpakowywana jest zawartośc pliku JAR do katalogu <b>plugins</b> serwisu WWW, 
	 * zmienia się położenie pliku JAR wtyczki i zapisywane są dane konfiguracji wtyczki w bazie danych
	 * 
	 * @param pluginJar plik wtyczki do zainstalowania
	 * @throws PluginInstallException jeśli podczas instalowania pady plik JAR wtyczki
	 */
	public synchronized Plugin install(File pluginJar) throws PluginInstallException {
		// The steps run in this order: check for duplicates, move the jar into lib, extract static
		// content, register classes, store in the database, commit. Duplicates are checked before
		// the move so that a rejected jar stays where it was.
		Plugin plugin = null;
		Transaction transaction = null;
		boolean revert = false;
		
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			plugin = new Plugin(pluginJar, PluginConstants.PLUGINS_DIR);
			verifyUniqueness(session, plugin);
			
			if (!isInCorrectLocation(plugin)) {		//przenies wtyczke, jesli nie jest w lib
				if (!plugin.renameTo(new File(PluginConstants.LIBRARIES_DIR, plugin.getJar().getName()))) {
					throw new IOException("Nie udało się umieścić pliku JAR wtyczki w katalogu: " + PluginConstants.LIBRARIES_DIR);
				}
			}
			
			extract(plugin);
			// revert becomes true only after extraction succeeds. A failure before this point
			// leaves the jar and any partly written files on disk. A failure after it deletes the
			// jar, now in lib, and the plugin folder.
			revert = true;
			
			// A class loading failure only logs a warning, so installation still completes and the
			// classes become available after a restart.
			loadJarClasses(plugin.getJar());
			
			PluginConfigurationDAO.addPlugin(session, new PluginConfiguration(plugin.getConfiguration(), 
															plugin.getJarMd5(), FilenameUtils.getName(plugin.getJar().getName())));
			transaction.commit();
			return plugin;
		}
		catch (Exception e) {
			try {
				if (transaction != null) {
					transaction.rollback();
				}
			}
			catch (HibernateException he) {
				LOG.error(he.getMessage(), he);
			}
			
			if (revert) {	//usuniecie rozpkaowanej wtyczki z dysku
				try {
					delete(plugin);
				}
				catch (Exception e2) {
					LOG.error(e2.getMessage(), e2);
				}
			}
			
			throw new PluginInstallException("Nie udało się zainstalować wtyczki: " +
							pluginJar.getAbsolutePath(), e);
		}
	}

	private void loadJarClasses(File file) {
		try {
			// This works only when this class's loader is a URLClassLoader and reflective access
			// to addURL is allowed. Otherwise the cast or the call throws, and the error is logged
			// below.
			URLClassLoader loader = (URLClassLoader) this.getClass().getClassLoader();
			Method addJarMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addJarMethod.setAccessible(true);
			addJarMethod.invoke(loader, file.toURI().toURL());
		} catch (Exception e) {
			LOG.warn("Nie udało się dynamicznie załadować klas z pliku jar pluginu. Konieczny będzie restart serwera.", e);
		}
	}
	
	/**
	 * Odinstalowuje wtyczkę oraz usuwa jej definicję z systemu. Usuwanie wtyczki polega na usunięciu jej ze 
	 * wzystkich powiązanych lokalizacji wewnątrz serwisu:
	 * <ul>
	 * <li>usuwane są pliki statyczne z katalogu {@code plugins}</li>
	 * <li>usuwany jest plik JAR wtyczki z katalogu {@code lib}</li>
	 * <li>usuwana jest definicja wtyczki z bazy danych</li>
	 * </ul>
	 * @param plugin wtyczka do usunięcia
	 */
	public synchronized void uninstall(Plugin plugin) {
		// The database entry is removed first. The result of deleting files is ignored, so files
		// that cannot be removed stay on disk without any error.
		deleteFromDB(plugin.getConfiguration().getId());
		delete(plugin);
	}
	
	/**
	 * Usuwa definicję wtyczki o podanym id z bazy danych
	 * @param pluginId identyfikator wtyczki
	 */
	public synchronized void deleteFromDB(String pluginId) {
		PluginConfigurationDAO.deletePlugin(pluginId);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 * 
	 * Klonowanie wyłączone
	 * @throws CloneNotSupportedException
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException{
		throw new CloneNotSupportedException("Nie można klonować menadżera wtyczek - jest tylko jedna instancja");
	}
	
	private boolean delete(Plugin plugin) {
		// The && short-circuits: if the jar cannot be deleted, the plugin folder is left
		// untouched.
		return plugin.getJar().delete() && deleteDirectory(plugin.getDir());
	}
	
	/**
	 * Deletes depth-first. The result reflects only the final delete of path, and that delete
	 * fails if any child could not be removed.
	 */
	private boolean deleteDirectory(File path) {
		if (path.exists()) {
			for (File file : path.listFiles()) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				}
				else {
					file.delete();
				}
			}
		}
		
		return path.delete();
	}
	
	private void extract(Plugin plugin) throws JarExtractException {
		JarFile jarFile = null;
		try {
			// The folder name comes from the id in config.xml, so an id such as "../x" would point
			// outside the plugins folder. Such an id is rejected before anything is written.
			if (!isInside(PluginConstants.PLUGINS_DIR, plugin.getDir())) {
				throw new IOException("Katalog wtyczki znajduje się poza katalogiem: " + PluginConstants.PLUGINS_DIR);
			}
			jarFile = new JarFile(plugin.getJar(), false);
			Enumeration<JarEntry> jarEntries = jarFile.entries();
			while (jarEntries.hasMoreElements()) {
				JarEntry jarEntry= jarEntries.nextElement();
				if (jarEntry.getName().startsWith(PluginConstants.STATIC_CONTENT_DIR + "/")) {	//jesli dotyczy statycznego kontentu wtyczki
					// Cutting off the "static" prefix maps "static/css/a.css" to "<plugin
					// dir>/css/a.css". The "static/" entry itself maps to the plugin folder.
					File file = new File(plugin.getDir(), 
							jarEntry.getName().substring(PluginConstants.STATIC_CONTENT_DIR.length()));
					// The plugin folder itself is allowed explicitly because isInside accepts only
					// paths strictly below it.
					if (!file.getCanonicalPath().equals(plugin.getDir().getCanonicalPath())
							&& !isInside(plugin.getDir(), file)) {
						throw new IOException("Element [" + jarEntry.getName() + "] wskazuje poza katalog wtyczki");
					}
					
					LOG.trace("Element źródłowy: [" + jarEntry.getName() + "], element docelowy: ["
							+ file.getAbsolutePath() + "]");
					// Directory entries only create folders. Parents of files are created
					// separately below, since the jar need not list directory entries.
					if (jarEntry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					
					File fileParentDir = file.getParentFile();
					if (fileParentDir != null) {
						fileParentDir.mkdirs();
						fileParentDir = null;
					}
					
					InputStream jarInputStream = null;
					FileOutputStream fileOutputStream = null;
					try {
						jarInputStream = jarFile.getInputStream(jarEntry);
						fileOutputStream = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int bytes = 0;
						
						// Only the bytes actually read are written, so the last partial buffer is
						// copied exactly.
						while ((bytes = jarInputStream.read(buffer)) > 0) {
							fileOutputStream.write(buffer, 0, bytes);
						}
					}
					finally {
						try {
							if (jarInputStream != null) {
								jarInputStream.close();
							}
						}
						catch (IOException ioe) {
							LOG.error(ioe.getMessage(), ioe);
						}
						
						try {
							if (fileOutputStream != null) {
								fileOutputStream.close();
							}
						} 
						catch (IOException ioe) {
							LOG.error(ioe.getMessage(), ioe);
						}
					}
				}
			}
		}
		catch (Exception e0) {
			throw new JarExtractException("Nie udało się wypakować zawartości wtyczki: "
												+ " [" + plugin.getJar().getName() + "]"
												+ " do katalogu: ['" + plugin.getDir().getAbsolutePath() + "']", e0);
		}
		finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				}
				catch (IOException ioe) {
					LOG.error(ioe.getMessage(), ioe);
				}
			}
		}
	}
	
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops "/a/plugins2" from counting as inside "/a/plugins". Both
		// paths are canonical, so ".." and symbolic links are resolved before the comparison.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	private boolean isInCorrectLocation(Plugin plugin) {
		// File.equals compares paths as written, not canonical paths. The same directory reached
		// through a different spelling therefore counts as elsewhere, and the jar is moved.
		return plugin.getJar().getParentFile().equals(PluginConstants.LIBRARIES_DIR);
	}
	
	/**
	 * Rejects a jar whose checksum is already registered, then one whose id is already registered.
	 * Both checks use the install transaction's session.
	 */
	private void verifyUniqueness(Session session, Plugin plugin) throws PluginAlreadyInstalledException {
		/* wtyczka o podanej sumie kontrolnej jest juz w bazie */ 
		PluginConfiguration pluginConfiguration = new PluginConfiguration();
		pluginConfiguration.setPluginFileMd5(plugin.getJarMd5());
		List<PluginConfiguration> pluginsByMd5 = PluginConfigurationDAO.getPlugins(session, pluginConfiguration, 0, 0);
		
		if (pluginsByMd5.size() > 0) {
			throw new PluginAlreadyInstalledException("Wytczka o sumie kontrolnej MD5: " + plugin.getJarMd5() + " jest już zainstalowana");
		}
		
		/* wtyczka o podanym identyfikatorze jest juz w bazie */
		PluginConfiguration pluginById = PluginConfigurationDAO.getPlugin(session, plugin.getConfiguration().getId());
		
		if (pluginById != null) {
			throw new PluginAlreadyInstalledException("Wytczka o identyfikatorze: " + plugin.getConfiguration().getId() + " jest już zainstalowana");
		}
	}
}
