/*
 * Shows the search form of one archive link. After the session check it takes the link id,
 * requires it to be digits and checks the user's right for that link. It then loads the link
 * through the LinkService bean, refusing a missing one with a message. The link, its id and its
 * indices go to the request for the showIndexesForLinkSearch view.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The search form of one archive link: the link and its indexes, for a user with the right
 * System.Archive.Links.&lt;id&gt;. The link comes from m_sLinkId (set by a calling action), else
 * from the parameter linkId.
 */
public class ShowIndexesForLinkSearchAction extends Action {

	public String m_sLinkId;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String username = (String) session.getAttribute("username");
		// A blank field falls back to the parameter; with m_sLinkId null and linkId " 12 ", the
		// value is " 12 ", trimmed below.
		String linkId = StringUtils.defaultIfBlank(m_sLinkId, request.getParameter("linkId"));
		// The digit check runs on the trimmed text, so surrounding spaces pass while "1a" or "-3"
		// is refused before Long.valueOf sees it.
		if (StringUtils.isBlank(linkId) || !StringUtils.isNumeric(linkId.trim())) {
			request.setAttribute("message", "No link given");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showMessage");
		}
		linkId = linkId.trim();
		int right = Authorization.CheckRight("System.Archive.Links." + linkId, username, false);
		// CheckRight results 1 and 0 allow the search; any other value refuses it.
		if (right != 1 && right != 0) {
			request.setAttribute("message", "No right to search the link " + linkId);
			request.setAttribute("messageType", "error");
			return mapping.findForward("showMessage");
		}
		LinkService linkService = SpringContext.getBean(LinkService.class);
		Link link = linkService.getLink(Long.valueOf(linkId));
		if (link == null) {
			request.setAttribute("message", "No link " + linkId);
			request.setAttribute("messageType", "error");
			return mapping.findForward("showMessage");
		}
		request.setAttribute("linkId", linkId);
		request.setAttribute("link", link);
		request.setAttribute("linkIndices", linkService.getLinkIndicesForLink(Long.valueOf(linkId)));
		return mapping.findForward("showIndexesForLinkSearch");
	}
}
