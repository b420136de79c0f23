package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.archive.exception.RemovingDeviceWithDirException;
import com.valdador.pwfl.archive.exception.RemovingDirWithDocClassException;
import com.valdador.pwfl.archive.exception.RemovingRootDirectoryException;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("archiveService")
public class ArchiveStorageServiceImpl implements ArchiveStorageService {
	
private static Logger log = Logger.getLogger(ArchiveStorageServiceImpl.class);
	
	@Autowired
	private DirectoryDao dirDao;
	
	@Autowired
	private DeviceDao devDao;
	
	@Autowired
	private QueryExecutor qe;
	
	@Autowired
	private DocumentClassDao docClassDao;
	
	/**
	 * Metoda sprawdza czy przekazane urządzenie
	 * posiada wymagane pola
	 * 
	 * @param dev
	 * @throws DeviceNotExistOnDiskException 
	 */
	private void validateDev(Device dev) throws DeviceNotExistOnDiskException {
		if (StringUtils.isEmpty(dev.getDeviceName())) {
			throw new IllegalArgumentException("Urządzenie musi posiadać nazwę");
		}
		
		// Appending a separator before normalizing makes every stored device path end with one, so
		// getDirectoryPath can concatenate the directory name directly; for example "/data/arch"
		// is stored as "/data/arch/".
		String path = FilenameUtils.normalize(dev.getDevicePath()+File.separator);
		log.debug("Konwertuje ścieżkę do postaci: " + path);
		// The caller's Device is mutated here, so the normalized path is what gets saved.
		dev.setDevicePath(path);
		
		File devDir = new File(dev.getDevicePath());
		if (!devDir.exists()) {
			throw new DeviceNotExistOnDiskException("Ścieżka: " + devDir.getPath() + " nie istnieje.");
		}
	}
	
	/**
	 * Metoda tworzy nowe urządzenie.
	 * Dzieje się tu walidacja oraz ustawiana jest
	 * wartość wolnego miejsca
	 * @throws DeviceNotExistOnDiskException 
	 */
	@Override
	@Transactional
	public void createDevice(Device dev) throws DeviceNotExistOnDiskException {
		// Free space starts equal to the declared size and must be set before validation or
		// saving; it is only reduced later, when directories are created on this device.
		dev.setDeviceFreeSpace(dev.getDeviceSize());
		validateDev(dev);
		devDao.save(dev);
	}
	
	/**
	 * Metoda walidująca katalog
	 * @throws NotEnoughSpaceOnDeviceException 
	 * @throws DeviceNotFoundException 
	 */
	@Transactional
	private void validateDir(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		if (StringUtils.isEmpty(dir.getDirectoryName())) {
			throw new IllegalArgumentException("Katalog musi posiadać nazwę");
		}
		
		if (dir.getDirectorySize() == null) {
			throw new IllegalArgumentException("Katalog musi posiadać rozmiar");
		}
		
		if (dir.getDirectoryThreshold() == null) {
			throw new IllegalArgumentException("Katalog musi posiadać próg przepełnienia");
		}
				
		if (dir.getDevice() == null) {
			throw new IllegalArgumentException("Katalog musi posiadać zdefiniowane urządzenie");
		}
		
		// Jesli urzadzenie nie ma id, oraz nazwy, nie mozemy kontynuowac
		if (dir.getDevice().getId() == null && StringUtils.isEmpty(dir.getDevice().getDeviceName())) {
			throw new IllegalArgumentException("Urządzenie nie ma zdefiniowanego id, oraz nazwy");
		}
		
		// Jeśli urzadzenie nie ma id, musimy przeprowadzic szukanie po nazwie
		// W przeciwnym wypadku pobieramy je po id (ImportDirectories podaje samo id)
		if (dir.getDevice().getId() == null) {
			String devName = dir.getDevice().getDeviceName();
			// Pobieram za bazy danych urzadzenie na podstawie nazwy
			Device dev = getDevice(devName);
			if (dev == null) {
				throw new DeviceNotFoundException("Nie znaleziono urządzenia o nazwie: " + devName);
			}
			dir.setDevice(dev);
		} else {
			dir.setDevice(devDao.get(dir.getDevice().getId()));
		}
		
		Device dev = dir.getDevice();
		// Both values are compared in the same units; with free space 100 and a directory size of
		// 150 the directory is rejected before anything is written to disk.
		if (dev.getDeviceFreeSpace() < dir.getDirectorySize()) {
			// Jesli wolna przestrzen na wybranym device jest mniejsza niz
			// wymagana rzuc wyjatek
			throw new NotEnoughSpaceOnDeviceException("Brak dostępnej przestrzeni. Dostępna przestrzeń na urządzeniu: " +
					dev.getDeviceName() + " to " + dev.getDeviceFreeSpace() + ". Rozmiar katalogu to " + dir.getDirectorySize());
		}
		
	}
	
	/**
	 * Metoda pobiera urządzenie po nazwie
	 * Jako parametr opcjonalnie podajemy złączenia (nazwy Set'ów w klasie)
	 * Jeśli podamy złączenie, przykładowo złączenie ze zbiorem directories
	 * tzn, ze do zbioru directories w klasie Device
	 * nie zostaną wypełnione żaden rekord bez podanego złączenia
	 */
	@Override
	@Transactional
	public Device getDevice(String name, String ... joins) {
		return devDao.getByField("deviceName", name, joins);
	}
	
	/**
	 * Metoda tworzy katalog na dysku, jeśli jeszcze nie istnieje
	 */
	private boolean createDirectoryOnDisk(Directory dir) {
		String dirPath = getDirectoryPath(dir);
		
		File fDir = new File(dirPath);
		
		// Jesli katalog nie istnieje, to go utworz
		boolean createSuccess = true;
		if (fDir.exists() == false) {
			createSuccess = fDir.mkdir();			
		}
		return createSuccess;
	}
	
	/**
	 * Metoda tworzy katalog.
	 * Oprócz tego zostaną edytowane wlasności urządzenia np. ilość wolnego miejsca
	 * @throws DeviceNotFoundException 
	 * @throws NotEnoughSpaceOnDeviceException 
	 */
	@Override
	@Transactional
	public void createDirectory(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		// A new directory starts with all of its declared size free.
		dir.setDirectoryFreeSpace(dir.getDirectorySize());
		validateDir(dir);
				
		// Jesli udalo sie utworzyc, zapisz w bazie
		boolean createSuccess = createDirectoryOnDisk(dir);
		if (createSuccess) {
			log.debug("zapis");
			// The device is reloaded by id so the free-space subtraction applies to the persisted
			// state, not to a possibly stale instance attached to dir.
			Device dev = devDao.get(dir.getDevice().getId());
			// For example, a device with 500 free and a directory of size 120 is left with 380.
			dev.setDeviceFreeSpace(dev.getDeviceFreeSpace() - dir.getDirectorySize());
			dev.addDirectory(dir);
			devDao.update(dev);		
		} else {
			throw new ServiceException("Nie udało się utworzyć katalogu na dysku");
		}
		
	}
	
	/**
	 * Metoda zwraca ścieżkę do katalogu, lecz ponieważ parametr
	 * przekazywana metodzie, nie ma pobranego urządzenia, więc muszę pobrać je z bazy
	 * żeby móc odniść się do ścieżki
	 */
	@Override
	@Transactional
	public String getDirectoryPath(Directory dir) {
		// The device path is read from the database because the passed directory may hold only the
		// device id.
		Device dev = devDao.get(dir.getDevice().getId());
		String devicePath = dev.getDevicePath();
		String dirPath = dir.getDirectoryName();
		
		Directory parentDir = dir.getRootDir();
		if (parentDir != null) {
			// Only the first parent is reloaded; higher ancestors are reached through its
			// getRootDir chain.
			parentDir = dirDao.get(parentDir.getId());
		}
		
		while (parentDir != null) {
			// Ancestor names are prepended, so parent "a" above "a/b" gives "a/b/c" for a
			// directory named "c".
			dirPath = parentDir.getDirectoryName() + "/" + dirPath;
			parentDir = parentDir.getRootDir();
		}
		
		// No separator is added here; this relies on the stored device path already ending with
		// one, as validateDev guarantees.
		String fullPath = devicePath + dirPath;
		log.debug("Ścieżka do katalogu: " + fullPath);
		return fullPath;
	}
	
	/**
	 * Metoda usuwa przekazane urządzenie
	 * @throws RemovingDeviceWithDirException 
	 */
	@Override
	@Transactional
	public void deleteDevice(String devName) throws RemovingDeviceWithDirException {
		Device dev = devDao.getByField("deviceName", devName);
		
		// Sprawdzam, czy do urządzenia nie jest przypisany żaden katalog
		Set<Directory> dirs = dev.getDirectories();
		// A device can be deleted only while no directory refers to it; forceDeleteDeviceByName
		// handles the cascading case.
		if (!dirs.isEmpty()) {
			throw new RemovingDeviceWithDirException("Nie można usunąć urządzenia jeżeli są do niego przypisane katalogi");
		}
		
		devDao.delete(dev);
	}
	
	/**
	 * Metoda usuwa urządzenie razem z katalogami przez nie przechowywanymi,
	 * porównaj z metodą: deleteDevice(String devName)
	 */
	@Transactional
	public void forceDeleteDeviceByName(String devName) {
		// Pozyskuje wszystkie urzadzenia o przekazanej nazwie
		DetachedCriteria dc = DetachedCriteria.forClass(Device.class);
		dc.add(Restrictions.eq("deviceName", devName));
		// Every device with this name is removed, not just the first one found.
		List<Device> devs = devDao.findByCriteria(dc);
		
		// Przechodze przez odnalezione urzadzenia
		for (Device dev : devs) {
			// Dla kadzego urzadzenia pobieram katalogi
			Set<Directory> dirs = dev.getDirectories();
			
			// Dla kadzego katalogu usuwam go z dysku serwera
			for (Directory dir : dirs) {
				// Files are removed from disk before the document class tables are dropped and
				// before the device row is deleted.
				deleteDirectoryFromDisk(dir);
				
				Set<DocumentClass> dcs = dir.getDocClasses();
				
				// Usuwam tabele zwiazane z klasami dokumentów
				for (DocumentClass doc : dcs) {
					docClassDao.deleteDocClassTable(doc.getId());
				}
			}
			devDao.delete(dev);
		}
		
	}
	
	/**
	 * Metoda usuwa jeden directory z dysku serwera
	 * @param dir
	 */
	private void deleteDirectoryFromDisk(Directory dir) {
		String path = getDirectoryPath(dir);
		File fDir = new File(path);
		if (fDir.exists()) {
			log.debug("Usuwam katalog: " + fDir.getAbsolutePath());
			try {
				FileUtils.deleteDirectory(fDir);
			} catch (IOException e) {
				// A failed disk deletion is only logged, so the database deletion still goes
				// ahead.
				log.warn(e);
			}
		} else {
			log.debug("Katalog: " + fDir.getAbsolutePath() + " nie istnieje");
		}
	}
	
	/**
	 * Metoda usuwa katalog z bazy danych, oraz z drzewa katalogów na dysku serwera
	 * @throws RemovingDirWithDocClassException 
	 * @throws RemovingRootDirectoryException 
	 */
	@Transactional
	public void deleteDirectory(String dirName) throws RemovingRootDirectoryException, RemovingDirWithDocClassException {
		
		Directory dir = dirDao.getByField("directoryName", dirName);
		
		// Jesli katalog zawiera podrzedne katalogi, nie mozna go usunac
		if (isRootDirectory(dir)) {
			throw new RemovingRootDirectoryException("Nie można usunąć katalogu będącego katalogiem nadrzędnym");
		}
		
		// Jeśli do katalogu sa przypisane klasy dokumentu, nie mozna go usunac
		if (!dir.getDocClasses().isEmpty()) {
			throw new RemovingDirWithDocClassException("Nie można usunąć katalogu do którego są przypisane klasy dokumentów");
		}
		
		deleteDirectoryFromDisk(dir);
		Device dev = devDao.get(dir.getDevice().getId());
		dev.setDeviceFreeSpace(dev.getDeviceFreeSpace() + dir.getDirectorySize());
		devDao.update(dev);
		// The disk folder is deleted before the row, because getDirectoryPath needs the directory
		// and its device to still be readable.
		dirDao.delete(dir);
	}
	
	/**
	 * Metoda sprawdza czy przkazany katalog
	 * jest rootem, czyli czy posiada zdefiniowane pody-katalogi
	 * @param dir
	 * @return
	 */
	@Transactional
	public boolean isRootDirectory(Directory dir) {
		if (getChildDirectories(dir).isEmpty()) {
			return false;
		}
		
		return true;
	}

	@Transactional
	public List<Directory> getChildDirectories(Directory dir) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("rootDir.id", dir.getId()));
		
		return dirDao.findByCriteria(dc);
	}
	

	/**
	 * Metoda pobiera katalog po nazwie
	 * Jako parametr opcjonalnie podajemy złączenia (nazwy Set'ów w klasie)
	 * Jeśli podamy złączenie, przykładowo złączenie ze zbiorem directories
	 * tzn, ze do zbioru directories w klasie Device
	 * nie zostaną wypełnione żaden rekord bez podanego złączenia
	 */
	@Override
	@Transactional
	public Directory getDirectory(String name, String ... joins) {
		return dirDao.getByField("directoryName", name, joins);
	}

	@Override
	@Transactional
	public List<Device> getAllDevices(String ... joins) {
		return devDao.getAll(joins);
	}
	
	@Override
	@Transactional
	public Device getDeviceById(Long deviceId, String ... joins) {
		return devDao.get(deviceId, joins);
	}
	
	@Override
	@Transactional
	public List<Directory> getAllDirectories(String ... joins) {
		return dirDao.getAll(joins);
	}
	
	@Override
	@Transactional
	public void updateDevice(Device dev) {
		devDao.update(dev);
	}

	@Transactional
	public void updateDirectory(Directory dir){
		dirDao.update(dir);
	}

	@Override
	@Transactional
	public List<Directory> findDirectoriesByCriteria(DetachedCriteria dc) {
		return dirDao.findByCriteria(dc);
	}

	@Override
	@Transactional
	public Directory getDirectory(Long dirId, String... joins) {
		return dirDao.get(dirId, joins);
	}

	@Override
	@Transactional
	public List<Directory> getSubDirectories(Long dirId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("rootDir.id", dirId));
		return dirDao.findByCriteria(dc);
	}

	@Override
	@Transactional
	public void deleteDirectory(Long dirId) {
		Directory d = dirDao.get(dirId);
		// Unlike deleteDirectory(String), this overload deletes only the database row, without
		// checks and without touching the disk.
		dirDao.delete(d);
	}

	@Override
	@Transactional
	public Device getDeviceForDocumentClass(Long dcId, String... joins) {
		DocumentClass dc = docClassDao.get(dcId, "directory","directory.device");
		// The document class is loaded with its directory and device so the device id can be read,
		// then the device is fetched again with the caller's joins.
		return devDao.get(dc.getDirectory().getDevice().getId(),joins);
	}
	
	@Transactional
	public Long getDirectoryUsedSpaceFromDB(Directory dir) {
		return getDirectoryUsedSpaceFromDB(dir.getId());
	}
	
	// Sumuje zajete miejsce katalogu oraz rekurencyjnie wszystkich podkatalogow
	@Transactional
	private Long getDirectoryUsedSpaceFromDB(Long dirId) {
		Long size = getDirectoryUsedSpace(dirId);
		List<Directory> subDirs = getSubDirectories(dirId);
		if (subDirs == null) {
			return size;
		}
		
		for (Directory subDir : subDirs) {
			// Recursion goes as deep as the directory tree, and each level issues its own sum
			// query.
			size += getDirectoryUsedSpaceFromDB(subDir.getId());
		}
		
		return size;
	}
	
	@Transactional
	private Long getDirectoryUsedSpace(Long dirId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("id", dirId));
		// The left outer joins keep a directory without document classes or files; the sum is then
		// null and is treated as 0.
		dc.createAlias("docClasses", "docClasses", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("docClasses.files", "files", JoinType.LEFT_OUTER_JOIN);
		dc.setProjection(Projections.sum("files.size"));
		
		Object result =  qe.findOne(dc);
		Long size = new Long(0);
		if (result != null) {
			size = new Long(result.toString());
		}
		
		return size;
	}
	
	@Transactional
	public Long getDirectoryFreeSpaceFromDB(Directory dir) {
		Long usedSpace = getDirectoryUsedSpaceFromDB(dir) ;
		// Used space is in bytes and is converted with integer division to whole megabytes, which
		// are assumed to be the unit of directory size; for example 3,500,000 bytes becomes 3, so
		// partial megabytes are not counted as used.
		return dir.getDirectorySize() - (usedSpace / 1024/ 1024);
	}
	
	@Transactional
	public Long getDirectoryUsedSpaceOnDisc(Directory dir) {		
		File file = new File(getDirectoryPath(dir));
		return size(file);
	}
	
	@Transactional
	public Long getDirectoryFreeSpaceOnDisc(Directory dir) {
		Long usedSpace = getDirectoryUsedSpaceOnDisc(dir) ;
		return dir.getDirectorySize() - (usedSpace / 1024/ 1024);
	}

	private Long size(File file) {
		if (file.isFile()) {
			return file.length();
		}
		
		// listFiles returns null for a missing path or one that cannot be read, so such a path
		// counts as 0 bytes.
		File[] files = file.listFiles();
		long size = 0;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				size += size(files[i]);
			}
		}
		return new Long(size);
	}

}
