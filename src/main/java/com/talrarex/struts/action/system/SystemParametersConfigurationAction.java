/*
 * Serves the system-parameters configuration page: requests without a session holding a username
 * go to the welcome forward, otherwise the categories of the systemParameters group are loaded
 * through a finder looked up in the Spring context, turned into DTOs, ordered by CategoryDto.sort
 * and handed to the view under the request attribute categories.
 */
package com.talrarex.struts.action.system;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.system.CategoryDto;
import com.valdador.pwfl.util.SpringContext;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SystemParametersConfigurationAction extends Action {
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        // Passing false means no session is created, so a visitor who never had one gets null here
        // instead of a fresh empty session.
        HttpSession session = request.getSession(false);
        
        // A missing session and a session without the username attribute are both treated as not
        // logged in.
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }
        
        SystemParameterFinder service = SpringContext.getBean(SystemParameterFinder.class);
        List<CategoryDto> categoriesDto = generateDto(service.getAllCategories("systemParameters"));

        request.setAttribute("categories", categoriesDto);
        return mapping.findForward("systemParametersConfigurationAction");
    }

    public List<CategoryDto> generateDto(List<Category> categories) {
        List<CategoryDto> categoryList = new LinkedList<>();
        // A null list throws NullPointerException here, and an empty list gives an empty result.
        for (Category category : categories) {
            categoryList.add(CategoryDto.create(category));
        }
        CategoryDto.sort(categoryList);
        return categoryList;
    }

}
