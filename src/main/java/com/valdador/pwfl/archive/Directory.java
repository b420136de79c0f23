package com.valdador.pwfl.archive;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;


/**
 * A directory of the archive on a device; directories may nest (rootDir is the parent). Document
 * classes keep their files in a directory.
 */
@Entity
@Table(name = "pm_directories")
public class Directory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "directory_name")
	private String directoryName;

	/** Declared size, in megabytes. */
	@Column(name = "directory_size")
	private Long directorySize;

	/** Fill threshold, in percent of the size. */
	@Column(name = "directory_threshold")
	private Long directoryThreshold;

	@Column(name = "directory_free_space")
	private Long directoryFreeSpace;

	@ManyToOne
	@JoinColumn(name = "deviceid")
	private Device device;

	@ManyToOne
	@JoinColumn(name = "rootdirid")
	private Directory rootDir;

	@OneToMany(mappedBy = "directory")
	private Set<DocumentClass> docClasses = new HashSet<DocumentClass>();

	public Directory() {
	}

	/** A reference to a stored directory by its id. */
	public Directory(Long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "Directory[" + id + ", " + directoryName + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public Long getDirectorySize() {
		return directorySize;
	}

	public void setDirectorySize(Long directorySize) {
		this.directorySize = directorySize;
	}

	public Long getDirectoryThreshold() {
		return directoryThreshold;
	}

	public void setDirectoryThreshold(Long directoryThreshold) {
		this.directoryThreshold = directoryThreshold;
	}

	public Long getDirectoryFreeSpace() {
		return directoryFreeSpace;
	}

	public void setDirectoryFreeSpace(Long directoryFreeSpace) {
		this.directoryFreeSpace = directoryFreeSpace;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Directory getRootDir() {
		return rootDir;
	}

	/** The parent directory; null, or a reference of id 0 as ImportDirectories gives it, for none. */
	public void setRootDir(Directory rootDir) {
		this.rootDir = rootDir == null || Long.valueOf(0).equals(rootDir.getId()) ? null : rootDir;
	}

	public Set<DocumentClass> getDocClasses() {
		return docClasses;
	}

	public void setDocClasses(Set<DocumentClass> docClasses) {
		this.docClasses = docClasses;
	}

}
