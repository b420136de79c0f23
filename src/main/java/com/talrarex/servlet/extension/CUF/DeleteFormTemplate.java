/*
 * Deletes one of a user's saved form templates and reports the result as JSON. The request gives
 * process and activity instance ids, a template name and the owner's user id. The owner id must
 * match the username stored in the session. The instance ids are resolved to process and activity
 * definition ids, so the template is removed by definition, user and name rather than by running
 * instance. Any failure, including the owner check, is logged and reported as status -1 with an
 * error message, and success reports status 0.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.util.SharkFunctions;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DeleteFormTemplate extends HttpServlet
{
    public static Logger log = Logger.getLogger(DeleteFormTemplate.class);

    private static final long serialVersionUID = 1L;

    /**
     * Destruction of the servlet. 
     */
    @Override
    public void destroy()
    {
        super.destroy();
    }

    /**
     * GET is handled exactly like POST, so a plain link can trigger the deletion.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doPost(req, resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        log.info("************************* DeleteFormTemplate ****************************");

        String activityId = req.getParameter("activityId");
        String processId = req.getParameter("processId");
        String templateName = req.getParameter("templateName");
        String userId = req.getParameter("userId");
        String loggedUser = (String) req.getSession().getAttribute("username");
        
        log.info("activityId: "+activityId);
        log.info("porcessId: "+processId);
        log.info("templateName: "+templateName);
        log.info("userId: "+userId);
               
        JsonMessage msg = new JsonMessage();

        try
        {
            // The owner check runs before any lookup or deletion. On a mismatch it throws
            // SecurityException, which the catch below reports like any other error.
            if (!loggedUser.equals(userId))
            {
                throw new SecurityException("User [" + loggedUser + "] is not template owner");
            }
            // Templates are keyed by definition ids, so the instance ids from the request are
            // mapped to definition ids before the key is built.
            String processDefId = SharkFunctions.getProcessDefId(processId);
            log.info("porcessDefId: "+processDefId);
            String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);
            log.info("activityDefId: "+activityDefId);
            
            FormTemplate ft = new FormTemplate();
            ft.setActivityDefId(activityDefId);
            ft.setProcessDefId(processDefId);
            ft.setUserId(userId);
            
            ft.setTemplateName(templateName);
            
            FromTemplateService fts = new FromTemplateService();
            fts.delete(ft);
            
            msg.setStatus(0);
        }
        catch (Exception e)
        {
            log.error(e, e);
            msg.setStatus(-1);
            msg.setErrorMsg("Wyst\u0105pi\u0142 nieznany b\u0142\u0105d podczas usuwania szablonu.");
            msg.setData(e.getMessage());
        }

        // The JSON body is written after both success and failure, so the client must read the
        // status field rather than rely on the HTTP code.
        Gson gson = new Gson();
        PrintWriter pw = resp.getWriter();
        pw.print(gson.toJson(msg));
    }
}
