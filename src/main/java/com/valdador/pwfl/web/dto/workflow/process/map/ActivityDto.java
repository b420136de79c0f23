/*
 * One activity of a process map with its join type, referenced variables and accept buttons.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.JoinType;

import java.util.ArrayList;
import java.util.List;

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
public class ActivityDto {

    private String id;
    private String name;
    private JoinType joinType;
    /**
     * These empty lists are only the no-argument constructor's starting values; the builder sets
     * whatever is passed, null if nothing.
     */
    private List<VariableRefDto> variableRefs = new ArrayList<>();
    private List<AcceptButtonDto> acceptButtons = new ArrayList<>();

}
