/*
 * A process map for the web layer, holding its variables, activities, transitions, gateways and
 * version number.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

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
public class ProcessDto {

    private String id;
    private String name;
    /**
     * Lists start empty only after the no-argument constructor; the builder leaves any list it is
     * not given null.
     */
    private List<VariableDto> variables = new ArrayList<>();
    private List<ActivityDto> activities = new ArrayList<>();
    private List<TransitionDto> transitions = new ArrayList<>();
    private List<GatewayDto> gateways = new ArrayList<>();
    private Integer version;

}
