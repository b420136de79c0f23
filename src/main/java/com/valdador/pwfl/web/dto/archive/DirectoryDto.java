package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The directory of the archive that a document class stores its files in: its id and name (HTML-escaped, as
 * {@link RootDirectoryDto} gives them), the root directory it lies under and the device that holds it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryDto {

    private Long id;
    private String directoryName;
    private RootDirectoryDto rootDir;
    private Long deviceId;
    private String deviceName;
}
