/*
 * Saves, updates, deletes and looks up permission records through a session the caller supplies;
 * no transaction is opened or committed here. Lookups use query by example on a Right probe.
 * Hibernate's Example skips null properties and the identifier, so each null argument widens the
 * match. Level strings are lowercased before saving and before lookups, so level matching ignores
 * case as long as rights are written through addRight.
 */
package com.talrarex.database.authorization;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;

public abstract class RightsManager 
{
	/**
	 * Returns the identifier that session.save generates, cast to Long to match Right.id. Example:
	 * level "Admin" is stored as "admin".
	 */
	public static Long addRight( Session session, String resourceId, 
			boolean isResourceAGroup, String level, Byte type ) 
	{
		level = level.toLowerCase();
		return (Long)session.save( new Right( isResourceAGroup, 
				level, resourceId, type ) );
	}
	
	public static void changeRight( Session session, Right right ) 
	{
		session.update( right );
	}
	
	public static void deleteRight( Session session, Right right ) 
	{
		session.delete( right );
	}
	
	/**
	 * Does nothing when no matching right exists. If several rights match, uniqueResult inside
	 * getRight throws before anything is deleted.
	 */
	public static void deleteRight( Session session,  String resourceId, 
			boolean isResourceAGroup, String level ) 
	{
		level = level.toLowerCase();
		Right right = RightsManager.getRight( session, resourceId, 
				isResourceAGroup, level );
		if( right != null ) 
		{
			RightsManager.deleteRight( session, right );
		}
	}
	
	/**
	 * The type is left null, so any type matches. Returns null when no row matches, and Hibernate
	 * throws NonUniqueResultException when more than one does.
	 */
	public static Right getRight( Session session, String resourceId, 
			boolean isResourceAGroup, String level ) 
	{
		level = level.toLowerCase();
		Criteria criteria = session.createCriteria( Right.class );
		
		criteria.add( Example.create( new Right( isResourceAGroup, 
				level, resourceId, null ) ) );
		
		return (Right)criteria.uniqueResult();
	}
	
	/**
	 * Matches every right of the resource whose level starts with the given text. For example,
	 * "Admin" becomes LIKE 'admin%', which matches "admin", "admin.read" and also "administrator".
	 * The level is null in the example, so only the LIKE limits it.
	 */
	public static List<Right> getRightHierarchy( Session session, String resourceId, 
			boolean isResourceAGroup, String level ) 
	{
		level = level.toLowerCase();
		Criteria criteria = session.createCriteria( Right.class );
		criteria.add( Example.create( new Right( isResourceAGroup, 
				null, resourceId, null ) ) );
		
		criteria.add( Restrictions.like( "level", level+'%' ) );
		
		return criteria.list();
	}
	
	/**
	 * The probe's resourceId is null, so rights of every resource of the chosen kind are returned.
	 * A null type also widens the match to any type.
	 */
	public static List<Right> getRights( Session session, boolean forGoups, 
			String level, Byte type ) 
	{
		level = level.toLowerCase();
		Criteria criteria = session.createCriteria( Right.class );
		criteria.add( Example.create( new Right( forGoups, level, null, type ) ) );
		return criteria.list();
	}
	
	/**
	 * Both the group flag and the level are null, so this returns rights of users and groups alike
	 * that share resourceId.
	 */
	@SuppressWarnings("unchecked")
	public static List<Right> getAllRightForUser( Session session, String resourceId) 
	{
		Criteria criteria = session.createCriteria( Right.class );
		criteria.add( Example.create( new Right( null, null, resourceId, null ) ) );
		return criteria.list();
	}
}
