/*
 * Lists, creates, updates and deletes Application rows through the Hibernate session from
 * HibernateUtil and hands them out as ApplicationDto. Every public method runs in a Spring
 * transaction because of the class-level @Transactional. Create and update both go through copy,
 * which rejects a blank name before anything is changed. Update makes no explicit save call: it
 * changes the entity the session loaded, and Hibernate's dirty checking writes that change at
 * flush.
 */
package com.valdador.pwfl.applications.application.service;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.Order;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.applications.application.domain.Application;
import com.valdador.pwfl.applications.application.dto.ApplicationDto;

/** The applications of the program (ApplicationController). */
@Service
@Transactional
public class ApplicationService {

    @SuppressWarnings("unchecked")
    public List<ApplicationDto> getAllApplications() {
        // Sorting by id ascending keeps the order the same between calls. Criteria.list() returns
        // a raw List, which is why the method suppresses unchecked warnings.
        List<Application> all = HibernateUtil.getSession().createCriteria(Application.class).addOrder(Order.asc("id")).list();
        return all.stream().map(this::toDto).collect(Collectors.toList());
    }

    public ApplicationDto createApplication(ApplicationDto dto) {
        Application application = new Application();
        // Validation runs before save, so a blank name throws IllegalArgumentException and nothing
        // is stored.
        copy(dto, application);
        HibernateUtil.getSession().save(application);
        // save assigns the entity its identifier, so the returned DTO carries the new id.
        return toDto(application);
    }

    /** The updated application, or null when no application has this id. */
    public ApplicationDto updateApplication(Long id, ApplicationDto dto) {
        Application application = (Application) HibernateUtil.getSession().get(Application.class, id);
        // A missing id gives null rather than an exception, so the caller decides how to report
        // it.
        if (application == null) {
            return null;
        }
        // A blank name throws here and leaves the loaded entity untouched, because copy checks the
        // name before it sets any field.
        copy(dto, application);
        return toDto(application);
    }

    /** Deletes the application; one that is already absent is no error. */
    public void deleteApplication(Long id) {
        Object application = HibernateUtil.getSession().get(Application.class, id);
        // A missing id is skipped, so deleting the same id twice has the same effect as deleting
        // it once.
        if (application != null) {
            HibernateUtil.getSession().delete(application);
        }
    }

    private void copy(ApplicationDto dto, Application application) {
        // The trim makes a name of only spaces count as blank. The description is taken as given,
        // null included.
        if (dto.getName() == null || dto.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("An application needs a name");
        }
        application.setName(dto.getName());
        application.setDescription(dto.getDescription());
    }

    private ApplicationDto toDto(Application application) {
        return new ApplicationDto(application.getId(), application.getName(), application.getDescription());
    }
}
