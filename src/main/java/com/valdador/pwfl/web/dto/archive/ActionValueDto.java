/*
 * Read-only, builder-made pair of a display name and text value.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ActionValueDto {

    private String name;
    private String value;

}
