/*
 * Holds one file's name and size, with Lombok-generated getters and setters.
 */
package com.valdador.pwfl.form.web.controller.internal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileMetaData {
    private String name;
    private Long size;
}
