/*
 * Reads permission records from the pm_rights table with plain JDBC on a connection the caller
 * owns, bypassing Hibernate sessions. Both methods bind the text parameters as statement
 * parameters. The group flag is spliced in as a literal from the current Hibernate dialect. Each
 * row's columns are copied onto a Right, including its id through the package-level setter. The
 * statement is closed in a finally block, and close failures are logged rather than thrown.
 */
package com.talrarex.database.authorization;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class RightsManagerJdbc 
{
	private static final Logger LOG = Logger.getLogger( RightsManagerJdbc.class );
	
	/**
	 * Metoda pobiera uprawnenie grupy.
	 * @param connection Jdbc connection.
	 * @param resourceId Id grupy dla ktorej pobierane sa prawa
	 * @return Jezeli nie znaleziono uprawnienie to <code>null</code>, 
	 * 			w innym przypadku uprawnienie.
	 * @throws SQLException 
	 */
	public static Right getRight( Connection connection, String resourceId, 
			boolean isResourceAGroup, String level ) throws SQLException 
	{
		// Lowercased to match the way RightsManager.addRight stores levels.
		level = level.toLowerCase();
		PreparedStatement preparedStatement = null;
		try {
			// The flag comes from the dialect as a SQL literal, so only the level and the resource
			// id are bound parameters.
			preparedStatement = connection.prepareStatement( 
					"SELECT * FROM pm_rights WHERE right_level=? AND " +
					"resource_id=? AND is_resource_a_group="+HibernateUtil.getDialect().toBooleanValueString( isResourceAGroup ) );
			preparedStatement.setString( 1, level );
			preparedStatement.setString( 2, resourceId );
			ResultSet resultSet = preparedStatement.executeQuery();
			// Only the first row is read; any further matches are ignored.
			if( !resultSet.next() ) {
				return null;
			}
			Right right = new Right();
			// JDBC getters return 0 or false for SQL NULL, so a null right_type reads back as type
			// 0, not null.
			right.setId( resultSet.getLong( "id" ) );
			right.setGroup( resultSet.getBoolean( "is_resource_a_group" ) );
			right.setLevel( resultSet.getString( "right_level" ) );
			right.setResourceId( resultSet.getString( "resource_id" ) );
			right.setType( resultSet.getByte( "right_type" ) );
			return  right;
		} finally {
			try {
				// Under JDBC rules, closing the statement also closes its result set.
				preparedStatement.close();
			} catch ( Exception e ) {
				LOG.error( e.getMessage(), e );
			}
		}
	}
	
	/**
	 * Metoda pobiera wszystkie prawa grupy o podanym uuid.
	 * @param connection Jdbc connection.
	 * @param resourceId GUID / USER / CONTEXT
	 * @return Lista uprawnien.
	 * @throws SQLException 
	 */
	public static List<Right> getRights( Connection connection,
			String resourceId, boolean isResourceAGroup ) throws SQLException 
	{
		PreparedStatement preparedStatement = null;
		try {
			// There is no level filter here, so every level of the resource is returned. The list
			// is empty when no row matches.
			preparedStatement = connection.prepareStatement( 
					"SELECT * FROM pm_rights WHERE resource_id=? AND is_resource_a_group="+HibernateUtil.getDialect().toBooleanValueString( isResourceAGroup ) );
			preparedStatement.setString( 1, resourceId );			
			List<Right> rights = new ArrayList<Right>();
			
			ResultSet resultSet = preparedStatement.executeQuery();
			while( resultSet.next() ) {
				Right right = new Right();
				right.setId( resultSet.getLong( "id" ) );
				right.setGroup( resultSet.getBoolean( "is_resource_a_group" ) );
				right.setLevel( resultSet.getString( "right_level" ) );
				right.setResourceId( resultSet.getString( "resource_id" ) );
				right.setType( resultSet.getByte( "right_type" ) );
				rights.add( right );
			}
			return rights;
		} finally {
			try {
				preparedStatement.close();
			} catch ( Exception e ) {
				LOG.error( e.getMessage(), e );
			}
		}
		
	}
}
