/*
 * Creates, validates, reads and deletes organizational units and positions, and assigns positions
 * to users. Units and positions are looked up by id through their DAOs and finders, or by symbol
 * through the finders, with optional association names to fetch. Deleting a unit or position first
 * uses bulk HQL updates to clear the references that other rows hold to it, and then deletes it.
 * The two translation methods return the custom translation of a position's or unit's name for the
 * current locale.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("structureService")
@Transactional
public class StructureServiceImpl implements StructureService {
	
	private final static Logger log = LoggerFactory.getLogger(StructureServiceImpl.class);

	@Autowired
	private OrganizationalUnitDao ouDao;
	
	@Autowired
	private PositionDao positionDao;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private QueryExecutor executor;
	
	@Autowired
	private PositionFinder positionFinder;
	
	@Autowired
	private OrganizationalUnitFinder ouFinder;

	@Autowired
	private UserService us;
	
	// Organizational Units
	@Override
	public OrganizationalUnit getOrganizationalUnit(Long id, String ... joins) {
		return ouDao.get(id, joins);
	}
	
	public OrganizationalUnit getOrganizationalUnit(String symbol, String ... joins){
		return ouFinder.findBySymbol(symbol, joins);
	}
	
	@Override
	public Long createOrganizationalUnit(OrganizationalUnit ou){
		log.debug("Create OU: {}", ou);
		return ouDao.save(ou);
	}
	
	@Override
	public void updateOrganizationalUnit(OrganizationalUnit ou){
		ouDao.update(ou);
	}

	public void deleteOrganizationalUnit(String symbol){
		// A symbol that matches no unit is ignored, so a second delete with the same symbol does
		// nothing.
		OrganizationalUnit ou = this.getOrganizationalUnit(symbol);
		if (ou != null){
			this.deleteOrganizationalUnit(ou);
		}
	}	
	
	@Override
	public void deleteOrganizationalUnit(Long id){
		OrganizationalUnit ou = this.getOrganizationalUnit(id);
		if (ou != null){
			this.deleteOrganizationalUnit(ou);
		}
	}
	
	private void deleteOrganizationalUnit(OrganizationalUnit ou){
		// Positions in the unit and units directly under it are detached first, so no row still
		// points at the unit when it is deleted; the sub-units lose their higher unit rather than
		// being deleted.
		Query q = executor.createQuery("update Position p set p.organizationalUnit=null where p.organizationalUnit.id=:ouId");
		q.setParameter("ouId", ou.getId());
		q.executeUpdate();
		q = executor.createQuery("update OrganizationalUnit ou set ou.higherOrganizationalUnit=null where ou.higherOrganizationalUnit.id=:ouId");
		q.setParameter("ouId", ou.getId());
		q.executeUpdate();
		ouDao.delete(ou);
	}
	
	@Override
	public void validateOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException, EmptyPropertyException{
		if (StringUtils.isBlank(ou.getName())){
			throw new EmptyPropertyException("name");
		}
		if (StringUtils.isBlank(ou.getSymbol())){
			throw new EmptyPropertyException("symbol");
		}	
		// Symbol uniqueness is checked only for a new unit, one with a null id; a unit being
		// edited is not checked against other units' symbols.
		if (ou.getId() == null && getOrganizationalUnit(ou.getSymbol()) != null){
			throw new OrganizationalUnitAlreadyExistException("Jednostka z symbolem: " + ou.getSymbol() + " już istnieje");
		}
	}
	
	// Positions
	
	@Override
	public void deletePosition(String symbol){
		// directoredUnits is fetched with the position because each unit it directs must lose its
		// director position before the delete.
		Position position = getPosition(symbol, "directoredUnits");
		for (OrganizationalUnit ou : position.getDirectoredUnits()){
			ou.setDirectorPosition(null);
		}
		// A position that has a user is detached from it first, through the same path as
		// detachPositionFromUser.
		if (position.getUser() != null){
			detachPositionFromUser(position.getId());
		}
		detachSubPositions(position);
		positionDao.delete(position);
	}

	private void detachSubPositions(Position position){
		// Positions directly under the deleted one lose their higher position rather than being
		// deleted with it.
		Query q = executor.createQuery("update Position p set p.higherPosition=null where p.higherPosition.id=:pId");
		q.setParameter("pId", position.getId());
		q.executeUpdate();
	}
	
	@Override
	public void addPositionToUser(String userName, Long positionId){
		// A position holds one user, so assigning replaces any user it had; the user is fetched by
		// name from UserService.
		Position p = getPosition(positionId, "roles");
		User u = us.getUser(userName);
		p.setUser(u);
		updatePosition(p);
	}

	@Override
	public void addPositionsToUser(String userName, List<Long> positionIds){
		// Each id is assigned in turn, with its own load and update.
		for (Long pId : positionIds){
			addPositionToUser(userName, pId);
		}
	}
	
	@Override
	public void detachPositionFromUser(Long positionId){
		Position p = getPosition(positionId, "roles", "user");
		User user = p.getUser();
		// A position without a user needs no update, so the method returns early.
		if (user  == null){
			return;
		}
		p.setUser(null);
		updatePosition(p);

	}
	
	@Override
	public void detachAllPositions(String userName){
		// Positions are found by user name, and each is detached by id, which loads it again with
		// its roles and user.
		List<Position> positions = positionFinder.findByUserName(userName);
		for (Position p : positions){
			detachPositionFromUser(p.getId());
		}
	}
	
	@Override
	public void validatePosition(Position position) throws EmptyPropertyException, PositionAlreadyExistException, PositionNotFoundException{
		if (StringUtils.isBlank(position.getName())){
			throw new EmptyPropertyException("name");
		}
		if (StringUtils.isBlank(position.getSymbol())){
			throw new EmptyPropertyException("symbol");
		}	
		// As for units, symbol uniqueness is checked only for a new position; a higher position
		// given with an id must exist, while one with a null id is not checked.
		if (position.getId() == null && getPosition(position.getSymbol()) != null){
			throw new PositionAlreadyExistException("Stanowisko z symbolem: " + position.getSymbol() + " już istnieje");
		}
		if (position.getHigherPosition() != null && position.getHigherPosition().getId() != null && getPosition(position.getHigherPosition().getId()) == null){
			throw new PositionNotFoundException("Nie znaleziono stanowiska nadrzędnego o id: " + position.getHigherPosition().getId());
		}
	}
	
	@Override
	public Position getPosition(Long id, String ... joins){
		return positionFinder.getPosition(id, joins);
	}

	public Position getPosition(String symbol, String ... joins){
		return positionFinder.findBySymbol(symbol, joins);
	}
	
	@Override
	public Long createPosition(Position position){
		return positionDao.save(position);
	}
	
	@Override
	public void updatePosition(Position position){
		positionDao.update(position);
	}

	@Override
	public String getPositionTranslation(Long positionId, com.valdador.pwfl.translation.configElements.TranslatedFieldType type) {
		Position position = positionDao.get(positionId);
		// An unknown id yields null; otherwise the position's name is translated.
		if (position == null)
			return null;
		return translate(position.getName());
	}

	@Override
	public String getOrganizationalUnitTranslation(Long organizationalUnitId, com.valdador.pwfl.translation.configElements.TranslatedFieldType type) {
		OrganizationalUnit ou = ouDao.get(organizationalUnitId);
		if (ou == null)
			return null;
		return translate(ou.getName());
	}

	/** The custom translation of the text in the user's language; the text itself when it has none. */
	private static String translate(String text) {
		if (text == null)
			return null;
		// The locale comes from LocaleContextHolder, which returns the locale bound to the current
		// thread, or the system default when none is bound.
		return new com.talrarex.i18n.I18NCustom(org.springframework.context.i18n.LocaleContextHolder.getLocale()).getStringSilent(text);
	}
}
