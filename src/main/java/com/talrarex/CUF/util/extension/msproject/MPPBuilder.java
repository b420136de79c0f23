/*
 * Produces an MPP project file by sending a task tree to the MSPService web service and returning
 * the file content as a stream. buildProject converts each top-level task with buildTaskDto, which
 * recurses through the children via addChildren, then wraps the DTO array in a project and a
 * CreateProject request. Transport and read errors are logged and rethrown as MSProjectException.
 */
package com.talrarex.CUF.util.extension.msproject;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

public class MPPBuilder extends MSProjectBuilder {

	private static Logger log = Logger.getLogger(MPPBuilder.class);
	
	@Override
	public InputStream buildProject(List<MSPTask> tasks)
			throws MSProjectException {
		log.debug("Tworzenie pliku MPP");
		try {
			
			// Creating the stub can already throw AxisFault, which the first catch handles.
			MSPServiceStub service = new MSPServiceStub();
			log.debug("Stworzono web service");
			
			MSPServiceStub.ArrayOfMSPTaskDto dtoTasks = new MSPServiceStub.ArrayOfMSPTaskDto();
			MSPServiceStub.MSPTaskDto dtoTask;
			for(MSPTask mspTask : tasks){
				dtoTask = buildTaskDto(mspTask);
				dtoTasks.addMSPTaskDto(dtoTask);
			}
			
			MSPServiceStub.MSPProjectDto project = new MSPServiceStub.MSPProjectDto();
			project.setTasks(dtoTasks);
			
			MSPServiceStub.CreateProject cp = new MSPServiceStub.CreateProject();
			cp.setProject(project);
			
			log.debug("Utowrzono strukturę projektu. Wywołuje metodę creatProject");
			MSPServiceStub.CreateProjectResponse cpr = service.createProject(cp);
			log.debug("Wywołanie servie'u zakończono powodzeniem");
			
			// The stream comes from the response's data handler and is not closed here, so the
			// caller owns it.
			DataHandler dh = cpr.getCreateProjectResult();
			
			InputStream is = dh.getInputStream();
			log.debug("Zakończono tworzenie pliku MPP");
			return is;
			
		} catch (AxisFault e) {
			log.error("Błąd podczas tworzenia web service'u ", e);
			throw new MSProjectException("Błąd podczas tworzenia web service'u ", e);
		} catch (RemoteException e) {
			log.error("Błąd podczas generowania pliku", e);
			throw new MSProjectException("Błąd podczas generowania pliku", e);
		} catch (IOException e) {
			log.error("Błąd podczas odczytu strumienia danych", e);
			throw new MSProjectException("Błąd podczas odczytu strumienia danych", e);
		}
		
	}
	
	/**
	 * Buduje DTO zadania razem z rekurencyjnie dodanymi dziećmi
	 * @param mspTask
	 */
	private MSPServiceStub.MSPTaskDto buildTaskDto(MSPTask mspTask){
		MSPServiceStub.MSPTaskDto dtoTask = new MSPServiceStub.MSPTaskDto();
		dtoTask.setName(mspTask.getName());
		dtoTask.setPercentageComplete(mspTask.getPercentageComplete());
		dtoTask.setResourceName(mspTask.getResourceName());
		// Each Date is copied into a Calendar in the default time zone, because the stub setters
		// take Calendar values.
		Calendar start = Calendar.getInstance();
		start.setTime(mspTask.getStartDate());
		Calendar end = Calendar.getInstance();
		end.setTime(mspTask.getEndDate());
		dtoTask.setStartDate(start);
		dtoTask.setEndDate(end);
		addChildren(dtoTask,mspTask);
		return dtoTask;
	}
	
	private void addChildren(MSPServiceStub.MSPTaskDto dtoTask, MSPTask mspTask){
		// A task with null or empty children gets no children array at all, not an empty one; for
		// example, a root with two leaf children yields three DTOs and one two-element array.
		if (mspTask.getChildren() != null && !mspTask.getChildren().isEmpty()) {
			MSPServiceStub.ArrayOfMSPTaskDto dtoTasks = 
				new MSPServiceStub.ArrayOfMSPTaskDto();
			for (MSPTask task : mspTask.getChildren()) {
				MSPServiceStub.MSPTaskDto child = 
					buildTaskDto(task);
				dtoTasks.addMSPTaskDto(child);
			}
			dtoTask.setChildren(dtoTasks);
		} 		
	}
	
}
