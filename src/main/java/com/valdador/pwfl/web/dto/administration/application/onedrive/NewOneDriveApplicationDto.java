/*
 * Form data for a new OneDrive application, holding the same four fields as the edit form plus an
 * id.
 */
package com.valdador.pwfl.web.dto.administration.application.onedrive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NewOneDriveApplicationDto {

    private String id;
    private String name;
    private boolean defaultConfiguration;
    private String authenticationId;
    private String directoryName;
}
