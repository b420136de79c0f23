package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;

import org.hibernate.criterion.Order;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.talrarex.database.hibernate.HibernateUtil;

/** The stored configurations of the data file sync task. */
@Service
@Transactional
public class DataFileSyncConfigurationService {

    @SuppressWarnings("unchecked")
    public List<DataFileSyncConfiguration> findAll() {
        return HibernateUtil.getSession().createCriteria(DataFileSyncConfiguration.class).addOrder(Order.asc("name")).list();
    }

    public DataFileSyncConfiguration addConfiguration(DataFileSyncConfiguration configuration) {
        configuration.setId(null);
        HibernateUtil.getSession().save(configuration);
        return configuration;
    }

    /** Replaces the stored configuration of this id with the given one; an unknown id is an error. */
    public DataFileSyncConfiguration updateConfiguration(Long id, DataFileSyncConfiguration configuration) {
        if (HibernateUtil.getSession().get(DataFileSyncConfiguration.class, id) == null) {
            throw new IllegalArgumentException("No data file sync configuration with id " + id);
        }
        configuration.setId(id);
        return (DataFileSyncConfiguration) HibernateUtil.getSession().merge(configuration);
    }

    /** Deletes the configuration; an id that is already gone does nothing. */
    public void deleteConfiguration(Long id) {
        Object configuration = HibernateUtil.getSession().get(DataFileSyncConfiguration.class, id);
        if (configuration != null) {
            HibernateUtil.getSession().delete(configuration);
        }
    }
}
