/*
 * Receiver kinds; the JSON type text must match a name exactly, including case.
 */
package com.valdador.cuf.automatictask.mail;

public enum ReceiverTypes {
    EMAIL, USER, GROUP, ROLE, POSITION_BY_NAME, POSITION_BY_SYMBOL, EXECUTOR, OU_BY_NAME, OU_BY_SYMBOL, VAR_EMAIL, VAR_USER;
}
