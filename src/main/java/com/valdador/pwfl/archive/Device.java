/*
 * Maps one row of pm_devices, with an identity-generated id and a device name that must be unique.
 * The directories collection is the inverse side of Directory.device. addDirectory links both
 * sides, and cascade with orphan removal carries saves and deletes of a device over to its
 * directories.
 */
package com.valdador.pwfl.archive;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;


/**
 * A storage device of the archive: a directory on the server's disk (devicePath) with a declared
 * size; the archive's directories are created below it.
 */
@Entity
@Table(name = "pm_devices")
public class Device {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The unique constraint is on the column, so storing a second device with an existing name
	 * fails at the database.
	 */
	@Column(name = "device_name", unique = true)
	private String deviceName;

	/**
	 * The path may be up to 1000 characters.
	 */
	@Column(name = "device_path", length = 1000)
	private String devicePath;

	/** Declared size, in megabytes. */
	@Column(name = "device_size")
	private Long deviceSize;

	/** Size not yet given to directories, in megabytes. */
	@Column(name = "device_free_space")
	private Long deviceFreeSpace;

	@Column(name = "description")
	private String description;

	/**
	 * Cascade ALL applies saving, merging and deleting a device to its directories. orphanRemoval
	 * deletes a directory once it is taken out of this set.
	 */
	@OneToMany(mappedBy = "device", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<Directory> directories = new HashSet<Directory>();

	public Device() {
	}

	/** A reference to a stored device by its id. */
	public Device(Long id) {
		// Only the id is set and every other field stays null, so this suits pointing an
		// association at an existing row, not saving a new one.
		this.id = id;
	}

	public void addDirectory(Directory dir) {
		// Directory owns the deviceid foreign key (mappedBy), so without this line the directory
		// would be stored with no device even though the set holds it.
		dir.setDevice(this);
		directories.add(dir);
	}

	@Override
	public String toString() {
		// Prints only the id, name and path; the directories are left out.
		return "Device[" + id + ", " + deviceName + ", " + devicePath + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public Long getDeviceSize() {
		return deviceSize;
	}

	public void setDeviceSize(Long deviceSize) {
		this.deviceSize = deviceSize;
	}

	public Long getDeviceFreeSpace() {
		return deviceFreeSpace;
	}

	public void setDeviceFreeSpace(Long deviceFreeSpace) {
		this.deviceFreeSpace = deviceFreeSpace;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set<Directory> getDirectories() {
		return directories;
	}

	public void setDirectories(Set<Directory> directories) {
		this.directories = directories;
	}

}
