package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

/**
 * The organisational structure: units, positions and who holds them. The program's
 * implementation is {@code StructureServiceImpl} (bean "structureService").
 */
public interface StructureService {

	OrganizationalUnit getOrganizationalUnit(Long id, String... joins);

	OrganizationalUnit getOrganizationalUnit(String symbol, String... joins);

	Long createOrganizationalUnit(OrganizationalUnit ou);

	void updateOrganizationalUnit(OrganizationalUnit ou);

	void deleteOrganizationalUnit(String symbol);

	void deleteOrganizationalUnit(Long id);

	Position getPosition(Long id, String... joins);

	Position getPosition(String symbol, String... joins);

	Long createPosition(Position position);

	void updatePosition(Position position);

	void deletePosition(String symbol);

	void addPositionToUser(String userName, Long positionId);

	void addPositionsToUser(String userName, List<Long> positionIds);

	void detachPositionFromUser(Long positionId);

	void detachAllPositions(String userName);

	void validateOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException, EmptyPropertyException;

	void validatePosition(Position position) throws EmptyPropertyException, PositionAlreadyExistException, PositionNotFoundException;

	/** The position's name in the user's language (positions have no other translated field): its custom translation, else the text itself; null for no such position. */
	String getPositionTranslation(Long positionId, com.valdador.pwfl.translation.configElements.TranslatedFieldType type);

	/** The organizational unit's name in the user's language, as {@link #getPositionTranslation}. */
	String getOrganizationalUnitTranslation(Long organizationalUnitId, com.valdador.pwfl.translation.configElements.TranslatedFieldType type);
}
