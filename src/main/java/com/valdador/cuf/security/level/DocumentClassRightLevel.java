/*
 * Right levels for document classes, each carrying the name used as the last segment of the right
 * path.
 */
package com.valdador.cuf.security.level;

public enum DocumentClassRightLevel {
    ADD_DOCUMENTS("release");

    private String rightLevelName;

    private DocumentClassRightLevel(String rightLevelName) {
        this.rightLevelName = rightLevelName;
    }

    public String getString() {
        return rightLevelName;
    }
}
