/*
 * Declares the archive's storage operations on devices and on the directories created on them,
 * which may nest below other directories. Directories can be looked up by name, by id, by parent
 * or by a DetachedCriteria.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.archive.exception.RemovingDeviceWithDirException;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * The archive's storage on disk: devices (folders of the server named by their path) and the
 * directories below them where the document classes keep their files.
 */
public interface ArchiveStorageService {

	/**
	 * Declares DeviceNotExistOnDiskException as the checked failure of creating a device.
	 */
	void createDevice(Device dev) throws DeviceNotExistOnDiskException;

	Device getDevice(String name, String... joins);

	Device getDeviceById(Long deviceId, String... joins);

	List<Device> getAllDevices(String... joins);

	void updateDevice(Device dev);

	/**
	 * Takes the device's name, not its id, and declares RemovingDeviceWithDirException as its
	 * checked failure.
	 */
	void deleteDevice(String devName) throws RemovingDeviceWithDirException;

	/**
	 * Goes from a document class id to the device that holds its files.
	 */
	Device getDeviceForDocumentClass(Long dcId, String... joins);

	/**
	 * Declares two checked failures for a new directory, DeviceNotFoundException and
	 * NotEnoughSpaceOnDeviceException, which callers must handle.
	 */
	void createDirectory(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException;

	String getDirectoryPath(Directory dir);

	Directory getDirectory(String name, String... joins);

	Directory getDirectory(Long dirId, String... joins);

	List<Directory> getAllDirectories(String... joins);

	/**
	 * The directories whose parent is the given directory.
	 */
	List<Directory> getSubDirectories(Long dirId, String... joins);

	List<Directory> findDirectoriesByCriteria(DetachedCriteria dc);

	void deleteDirectory(Long dirId);

}
