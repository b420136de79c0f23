/*
 * Read-only, builder-made pair of a display name and a handler type.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ActionTypeDto {

    private String name;
    private DocumentHandlerTypes value;

}
