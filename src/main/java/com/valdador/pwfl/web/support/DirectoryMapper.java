/*
 * Maps an archive Directory to a DirectoryDto, HTML-escaping the directory and device names so the
 * screens can show them as text.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.web.dto.archive.DirectoryDto;
import com.valdador.pwfl.web.dto.archive.RootDirectoryDto;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.stereotype.Component;

/** Turns a directory of the archive into the {@link DirectoryDto} that the document class screens show. */
@Component
public class DirectoryMapper {

    public DirectoryDto fromEntity(Directory directory) {
        // A null directory maps to null rather than failing.
        if (directory == null) {
            return null;
        }
        // Without a device, both device fields stay null instead of throwing.
        Device device = directory.getDevice();
        return DirectoryDto.builder()
                .id(directory.getId())
                .directoryName(StringEscapeUtils.escapeHtml(directory.getDirectoryName()))
                .rootDir(RootDirectoryDto.fromEntity(directory.getRootDir()))
                .deviceId(device != null ? device.getId() : null)
                .deviceName(device != null ? StringEscapeUtils.escapeHtml(device.getDeviceName()) : null)
                .build();
    }
}
