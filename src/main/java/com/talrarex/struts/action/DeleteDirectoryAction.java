/*
 * Deletes an archive directory when no document class uses it and it has no subdirectories. Its
 * size is then given back to its device's free space. Whether or not it is deleted, the full
 * directory list is reloaded with devices joined and shown in the directory view. validateDelete
 * decides and also writes the message and message type the view shows.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;

public class DeleteDirectoryAction extends Action {

	public static Logger log = Logger.getLogger(DeleteDirectoryAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************DeleteDirectoryAction********************");

		String directoryId = request.getParameter("directoryId");
		DBManagement dbm = new DBManagement();
		// Parses the id from the request; a missing or non-numeric value throws here, and execute
		// does not catch it.
		long dirId = new Long(directoryId);
		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
		// Doc classes and the device are loaded with the directory, because validateDelete and the
		// free-space update read them.
		Directory dir = as.getDirectory(dirId, "docClasses", "device");
		List<Directory> subDirs = as.getSubDirectories(dir.getId(), new String[0]);
		boolean valid = validateDelete(request, dir, subDirs);

		if (valid) {
			Device device = dir.getDevice();
			// The device's free space grows by the directory's size; for example, 500 free plus a
			// 120 directory stores 620. The device is updated before the directory is deleted.
			long lNewDeviceFreeSpace = device.getDeviceFreeSpace()
					+ dir.getDirectorySize();
			device.setDeviceFreeSpace(new Long(lNewDeviceFreeSpace));
			as.updateDevice(device);
			as.deleteDirectory(dirId);
			request.setAttribute("auditSuccess", true);
			request.setAttribute("message", MessageHelper.getMessage(
					"Katalog_zostal_pomyslnie_usuniety") + ".");
		}

		// The list is reloaded on both paths, so the view reflects a successful delete.
		DetachedCriteria dc = DetachedCriteria
				.forClass(Directory.class);
		dc.setFetchMode("device", FetchMode.JOIN);
		List<Directory> dirs = as.findDirectoriesByCriteria(dc);
		request.setAttribute("alDirectories", dirs);
		return mapping.findForward("showNewDirectories");
	}
	
	/**
	 * The message type is set to error first and changed to success only on the passing branch.
	 * Doc classes are checked before subdirectories, so a directory failing both shows only the
	 * doc-class message.
	 */
	private boolean validateDelete(HttpServletRequest request, Directory dir, List<Directory> subDirs) {
		request.setAttribute("messageType", "error");
		if (dir.getDocClasses().size() > 0) {
			request.setAttribute("message", MessageHelper.getMessage(
					"Nie_mozna_usunac_katalogu_wykorzystywanego_w_jednej_z_klas_dokumentow") + ".");
			return false;
		} else if (subDirs.size() > 0) {
			request.setAttribute("message", MessageHelper.getMessage(
					"Nie_mozna_usunac_katalogu_bedacego_katalogiem_nadrzednym_innego_katalogu") + ".");
		} else {
			request.setAttribute("messageType", "success");
			return true;
		}
		return false;
	}
}
