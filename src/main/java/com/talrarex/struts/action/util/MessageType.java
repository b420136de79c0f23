package com.talrarex.struts.action.util;

/** The kind of a message that an action hands to its page (request attribute "messageType"), which styles it. */
public enum MessageType {
	SUCCESS,
	INFO,
	WARNING,
	ERROR
}
