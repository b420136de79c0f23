/*
 * Applies an edited index form to the stored index found by the form's link id, then reloads the
 * doc class's index list for the showNewIndecies view. When the index type changes, the old row is
 * deleted and a new one is added at the end of the ordering. Otherwise the existing row is updated
 * in place. If no index matches the link id, nothing is written and auditSuccess stays unset, but
 * the list is still rebuilt.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.struts.form.IndexForm;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class to change an existing Index of a Docclass and save it to the
 * database
 */
public class ChangeIndexAction extends Action{


  public ActionForward execute(
    ActionMapping mapping,
    ActionForm form,
    HttpServletRequest request,
    HttpServletResponse response) {
    IndexForm indexForm = (IndexForm) form;
    DBManagement dbm = new DBManagement();
    IndexTable index = DBManagement.getIndex(indexForm.getLinkId());
    
    if (index != null) {
      // A type change is handled by deleting and re-adding rather than updating, so the index
      // loses its old order position.
      if (index.getIndexType().compareTo(indexForm.getIndexType()) != 0){
        dbm.deleteIndex(index.getId().toString());
        IndexTable indexTable = new IndexTable(new Long(indexForm.getDocclassId()), indexForm.getIndexName(), indexForm.getIndexDescription(), indexForm.getIndexType() , indexForm.getIndexValue());
        Long lMaxIdx = dbm.getMaxOrderIndex(index.getDocclassId().toString());
        // The maximum is read after the delete. With no indexes left for the doc class it is null
        // and is treated as -1, so the new index gets order 0. With a maximum of 4 it gets 5.
        if( lMaxIdx == null ){
            lMaxIdx = new Long(-1L);
        }
        indexTable.setIndexOrderId(lMaxIdx+1L);
        dbm.addIndex(indexTable);
        
      }
      else {
        index.setIndexTable(new Long(indexForm.getDocclassId()), indexForm.getIndexName(), indexForm.getIndexDescription(), indexForm.getIndexType() , indexForm.getIndexValue());
        dbm.changeIndex(index);
        
      }

      request.setAttribute("auditSuccess", true);
    }
    IndeciesAction indeciesAction = new IndeciesAction();
    ArrayList alIndecies = indeciesAction.GetIndecies(request, indexForm.getDocclassId());

    request.setAttribute("alIndecies", alIndecies);
    return mapping.findForward("showNewIndecies");
  }


}
