package com.valdador.pwfl.web.support.ajax;

/** How the page shows the message of a response. */
public enum ResponseMessageLevel {
	INFO,
	WARNING,
	ERROR
}
