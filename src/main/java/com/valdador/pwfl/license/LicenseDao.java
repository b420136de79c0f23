package com.valdador.pwfl.license;

import com.valdador.pwfl.support.EditableDao;

/**
 * The stored licences.
 */
public interface LicenseDao extends EditableDao<License, Long> {
}
