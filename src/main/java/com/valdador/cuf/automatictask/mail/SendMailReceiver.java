package com.valdador.cuf.automatictask.mail;

/**
 * One receiver of SendMail, read from its JSON list ({"type": "USER", "value": "jkowalski"}): the
 * receiver type (a ReceiverTypes name) and the address, login, group, role, position, unit or
 * variable that the type names. The same record as ReceiverJson, under the name this SendMail uses.
 */
public class SendMailReceiver extends ReceiverJson {

	public SendMailReceiver() {
	}

	public SendMailReceiver(String type, String value) {
		super(type, value);
	}
}
