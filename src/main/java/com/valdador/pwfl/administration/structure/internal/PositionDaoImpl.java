package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * {@link PositionDao} over the current Hibernate session.
 */
@Repository
public class PositionDaoImpl extends HibernateEditableDao<Position, Long> implements PositionDao {
}
