package com.valdador.pwfl.util;

import com.valdador.pwfl.support.EditableDao;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

/**
 * A finder that can also write: each change runs in its own transaction through the DAO that the
 * subclass injects into {@code dao}.
 */
public abstract class EditableServiceImpl<T, PK extends Serializable, Dao extends EditableDao<T, PK>>
        extends BaseFinderImpl<T, PK, Dao> {

    @Transactional
    public void save(T object) {
        dao.save(object);
    }

    @Transactional
    public void update(T object) {
        dao.update(object);
    }

    @Transactional
    public void delete(T object) {
        dao.delete(object);
    }
}
