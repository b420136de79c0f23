/*
 * Builds the list of archive links a user may see, each with its translated name and description;
 * execute itself only forwards to "showLinks". getLinks opens one database connection, uses it for
 * every per-link rights check and closes it in finally.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Slf4j
public class LinksAction extends Action
{
	
	public List<Link> getLinks(String sUserName) throws SQLException
	{		
		LinkService linkService = ServiceFactory.getLinkService();
		List<Link> links = linkService.getAll(new String[0]);
		List<Link> alOutLinks = new ArrayList<Link>();
		Connection connection = null;
		try
		{
			connection = DBManagement.ConnectToDB();
			
			// A null result from getAll yields an empty list.
			if(links!=null)
			{
				for(int i=0;i<links.size();i++)
				{
					Link link = links.get(i);
				
					// The right is checked on the path system/archive/links/<link id>. Results 0
					// and 1 admit the link; any other value leaves it out.
					int iConection = Authorization.CheckRight(RightTreeBuilder.builder().
							system().
							archive().
							links().
							custom(link.getId()).
							build(), sUserName, false, connection);
					
					if(iConection==0 || iConection==1){
						// The loaded Link objects get their name and description replaced by the
						// translations before they are returned.
						link.setName(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME));
						link.setDescription(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.DESCRIPTION));
						alOutLinks.add(link);
					}
				}
			}
			return alOutLinks;
		}
		finally
		{
			DBManagement.CloseConnection(connection);
		}
	}
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		log.info("******************************LinksAction********************");
		
		return mapping.findForward("showLinks");
    }
}
