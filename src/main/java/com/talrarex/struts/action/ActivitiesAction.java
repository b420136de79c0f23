/*
 * Lists the activities of one process definition for display, together with the definition's name
 * translated into the current locale. The definition is searched by process id and package first,
 * then by process id alone. If neither search finds it, the list stays empty and the page is still
 * shown.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class ActivitiesAction extends Action {
        
        public ActionForward execute(ActionMapping mapping, ActionForm form,
                        HttpServletRequest request, HttpServletResponse response) {
                String procTypeId = request.getParameter("procTypeId");
                String processPackageId = request.getParameter("processPackageId");
                List<ActivityVariable> alActicities = new ArrayList<ActivityVariable>();
                
                // The first lookup is limited to the given package; the fallback below ignores the
                // package.
                WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId, processPackageId);
                if (wp == null) {
                	wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
                }
                if (wp != null) {
                Activities activities = wp.getActivities();
                for (int i = 0; i < activities.size(); i++) {
                        Activity activity = (Activity)activities.get(i);
                        // Each activity becomes an ActivityVariable with an empty value and the
                        // flag true, carrying its id, name, description and the owning process id.
                        ActivityVariable actVar = new ActivityVariable(
                        		activity.getId(), activity.getName(), "", true);
                        actVar.setSDescription(activity.getDescription());
                        actVar.setSProcessId(procTypeId);
                        // the name as the definition gives it (its view name is not looked up as a process's text)
                        actVar.setXpdl(null);
                        alActicities.add(actVar);
                }
                }
                // Nazwa procesu w jezyku biezacego uzytkownika
                I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        		// The key is built from the package and process ids, so the name comes from that
        		// package's translation even when the definition was found by the package-less
        		// fallback.
        		String procDefName = xpdl.getString(
        				XpdlKey.forPackage(processPackageId).forProcess(procTypeId).getKey());
                request.setAttribute("procDefName", procDefName);
                request.setAttribute("alActicities", alActicities);
                request.setAttribute("procTypeId", procTypeId);
                request.setAttribute("processPackageId", processPackageId);
                return mapping.findForward("showActivities");
        }
}
