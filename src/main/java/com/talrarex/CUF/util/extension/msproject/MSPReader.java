/*
 * Parses a Microsoft Project file with MPXJ and prints its resources and tasks to standard output.
 * read(String) and read(File) choose a reader from the file extension, store it in the reader
 * field and then delegate to read(InputStream), which uses whichever reader is stored, defaulting
 * to MPPReader.
 */
package com.talrarex.CUF.util.extension.msproject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Resource;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.mpx.MPXReader;
import net.sf.mpxj.mpx.MPXWriter;
import net.sf.mpxj.reader.ProjectReader;
import net.sf.mpxj.writer.ProjectWriter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MSPReader {
	
	private ProjectReader reader;
	private static Logger log = Logger.getLogger(MSPReader.class);
	
	public void read(InputStream is) throws MPXJException {
		try {
			ProjectFile project = getReader().read(is);
			
			for (Resource resource : project.getResources())
			{
			   System.out.println("Resource: " + resource.getName() + " (Unique ID=" + resource.getUniqueID() + ")");
			}
			
			for (Task task : project.getTasks())
			{
			   task.setName("qqq");
			   System.out.println("Task: " + task.getName() + " ID=" + task.getID() + " Unique ID=" + task.getUniqueID());
			}
			
			ProjectWriter pw = new MPXWriter();
			
			pw.write(project, "C:/temp/test/mpx");
			
		} catch (Exception e) {
			log.error(e,e);
		}
		
	}

	public void read(File file) throws FileNotFoundException, MPXJException{
		String fileName = file.getName();
		String ext = FilenameUtils.getExtension(fileName);
		// The chosen reader stays in the field, so later read(InputStream) calls reuse it.
		setReader(ext);
		InputStream is = new FileInputStream(file);
		try {
			read(is);
		} finally {
			// Closes the stream even when reading throws.
			IOUtils.closeQuietly(is);
		}
	}
	
	private void setReader(String ext){
		// Only "MPX", in any letter case, selects MPXReader; any other extension, including an
		// empty one, falls back to MPPReader.
		if(ext.equalsIgnoreCase("MPX")){
			setReader(new MPXReader());
		}else{
			setReader(new MPPReader());
		}
	}
	
	public void read(String path) throws MPXJException, FileNotFoundException{
		read(new File(path));
	}
	
	// Domyślnie czytnik plików MPP
	public ProjectReader getReader() {
		if (reader == null) {
			reader = new MPPReader();
		}
		return reader;
	}

	public void setReader(ProjectReader reader) {
		this.reader = reader;
	}
	
}
