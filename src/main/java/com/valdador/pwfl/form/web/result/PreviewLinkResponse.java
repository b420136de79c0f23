/*
 * Returns either a preview URL or an error message. @JsonInclude NON_NULL leaves whichever field
 * is null out of the JSON.
 */
package com.valdador.pwfl.form.web.result;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor @NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PreviewLinkResponse {
    private String url;
    private String errorMessage;
}
