/*
 * Declares the three steps of an audit entry; AuditFilter calls them on Audit as start, stop, then
 * log.
 */
package com.valdador.pwfl.audit.form;

public interface AuditHandler { 	
	void start();
	void stop();
	void log();
}
