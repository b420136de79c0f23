/*
 * Read-only, builder-made pairing of a display name and event type with its allowed action types.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ActionSourceDto {

    private String name;
    private DocumentEventTypes value;
    private List<ActionTypeDto> allowedActionTypes;

}
