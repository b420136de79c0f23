/*
 * Output formats for generated project files; MPP is the only constant.
 */
package com.talrarex.CUF.util.extension.msproject;

public enum MSProjectType {
	MPP
}
