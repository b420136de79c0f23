/*
 * Opens a JDBC connection to the external database described by a named configuration, loading the
 * configured driver class first; any failure is logged and null is returned instead of a
 * connection.
 */
package com.talrarex.CUF.util.form.querydatachooser;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;

import java.sql.Connection;
import java.sql.DriverManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExternalDBIntegration implements QueryDataChooser {

	@Override
	public Connection GetExternalDBConnection(String externalDBConfName) {
		try {
			// Only the first configuration returned for the name is used; an empty result throws
			// inside the try and so also ends in null.
			ExternalDBConf externalDBConf = ExternalDBConfManager.getExternalDBConfForName(externalDBConfName).get(0);
			Class.forName(externalDBConf.getDriver());
			return DriverManager.getConnection(externalDBConf.getUrl(), externalDBConf.getLogin(), externalDBConf.getPassword());
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

}
