package com.valdador.pwfl.web.dto.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ProcessSearchExtras;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Which extra columns of a search view the result shows (see {@link ProcessSearchExtras}): the process id, the
 * task id and the link that opens the row.
 */
@Value
@Builder
@AllArgsConstructor
public class AdvanceProcessSearchExtras {

    boolean showProcessId;
    boolean showActivityId;
    boolean showLink;

    /** The extras of the view's form that are active ("on" or "true"); null extras show none. */
    public static AdvanceProcessSearchExtras from(AdvanceVariableForm[] extras) {
        boolean processId = false;
        boolean activityId = false;
        boolean link = false;
        if (extras != null) {
            for (AdvanceVariableForm extra : extras) {
                if (extra == null || !("on".equalsIgnoreCase(extra.getActive()) || "true".equalsIgnoreCase(extra.getActive()))) {
                    continue;
                }
                processId |= ProcessSearchExtras.PROCESS_ID.equals(extra.getName());
                activityId |= ProcessSearchExtras.ACTIVITY_ID.equals(extra.getName());
                link |= ProcessSearchExtras.LINK.equals(extra.getName());
            }
        }
        return new AdvanceProcessSearchExtras(processId, activityId, link);
    }
}
