/*
 * Form data for editing a OneDrive application: name, default flag, authentication id and
 * directory name, without the application id.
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
public class EditOneDriveApplicationDto {

    private String name;
    private boolean defaultConfiguration;
    private String authenticationId;
    private String directoryName;
}
