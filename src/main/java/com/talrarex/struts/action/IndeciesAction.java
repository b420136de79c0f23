package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Lists the indexes of a document class (request parameter docclassId) in the request attribute
 * "alIndecies", with the class id in "docclassId"; forwards to "showNewIndecies", the view that the
 * index actions return to.
 */
public class IndeciesAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String docClassId = request.getParameter("docclassId");
		request.setAttribute("alIndecies", GetIndecies(request, docClassId));
		return mapping.findForward("showNewIndecies");
	}

	/** The indexes of the document class, in their order; the class id also goes to the request. */
	public ArrayList<IndexTable> GetIndecies(HttpServletRequest request, String docClassId) {
		request.setAttribute("docclassId", docClassId);
		return DBManagement.GetAllIndecies(docClassId);
	}
}
