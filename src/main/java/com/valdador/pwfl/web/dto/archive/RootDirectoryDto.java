/*
 * Turns an archive directory into a small view that carries just its id and an HTML-escaped name.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.Directory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringEscapeUtils;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class RootDirectoryDto {

    private Long id;
    private String directoryName;

    public static RootDirectoryDto fromEntity(Directory directory) {
        // A null directory gives a null result rather than an exception, so callers must check
        // what they get back.
        if (directory == null) {
            return null;
        }
        // The id is copied as is, but the name is escaped with commons-lang, so a name such as a<b
        // arrives as a&lt;b.
        return RootDirectoryDto.builder()
                .id(directory.getId())
                .directoryName(StringEscapeUtils.escapeHtml(directory.getDirectoryName()))
                .build();
    }

}
