/*
 * Read view of a OneDrive application that copies id, name, default flag and directory name from
 * the entity and can rebuild an entity from them. It carries no authentication id, so that value
 * is never exposed by this DTO.
 */
package com.valdador.pwfl.web.dto.administration.application.onedrive;

import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;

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
public class OneDriveApplicationDto {

    private String id;
    private String name;
    private boolean defaultConfiguration;
    private String directoryName;

    public OneDriveApplicationDto(OneDriveApplication entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        this.defaultConfiguration = entity.getDefaultConfiguration();
        this.directoryName = entity.getDirectoryName();
    }

    /**
     * Only these four fields are set on the builder, and any other entity field keeps the
     * builder's default.
     */
    public OneDriveApplication toEntity() {
        return OneDriveApplication.builder()
            .id(id)
            .name(name)
            .defaultConfiguration(defaultConfiguration)
            .directoryName(directoryName)
            .build();
    }
}
