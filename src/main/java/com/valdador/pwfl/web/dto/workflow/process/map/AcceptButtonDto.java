/*
 * One accept button of a process-map activity, holding the id of the activity it leads to.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AcceptButtonDto {

    private String id;
    private String name;
    private String targetActivityId;

}
