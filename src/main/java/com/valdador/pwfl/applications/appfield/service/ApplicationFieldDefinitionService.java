/*
 * Maps field definitions between entities and DTOs within a Spring transaction. Every lookup by id
 * goes through find, which also checks that the field belongs to the given object. Create and
 * update set the type first and then call copy, which checks the name and type before copying the
 * rest.
 */
package com.valdador.pwfl.applications.appfield.service;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ResponseStatus;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.applications.appfield.domain.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;

/** The field definitions of the objects of applications (ApplicationFieldDefinitionController). */
@Service
@Transactional
public class ApplicationFieldDefinitionService {

    /** No field of this id belongs to the object; the REST API answers 404. */
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public static class FieldNotFoundException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public FieldNotFoundException(Long objectId, Long fieldId) {
            super("Object " + objectId + " has no field " + fieldId);
        }
    }

    @SuppressWarnings("unchecked")
    public List<ApplicationFieldDefinitionDto> getFieldsByAppObjectId(Long objectId) {
        // Fields come in ascending id order.
        List<ApplicationFieldDefinition> fields = HibernateUtil.getSession().createCriteria(ApplicationFieldDefinition.class)
                .add(Restrictions.eq("appObjectId", objectId)).addOrder(Order.asc("id")).list();
        return fields.stream().map(this::toDto).collect(Collectors.toList());
    }

    public ApplicationFieldDefinitionDto getFieldById(Long objectId, Long fieldId) {
        return toDto(find(objectId, fieldId));
    }

    public ApplicationFieldDefinitionDto createField(Long objectId, ApplicationFieldDefinitionDto dto) {
        ApplicationFieldDefinition field = new ApplicationFieldDefinition();
        // The object id comes from the argument. The DTO's own id and object id are ignored.
        field.setAppObjectId(objectId);
        // The type must be set before copy, because copy checks it on the entity. A DTO without a
        // type makes copy throw.
        field.setType(dto.getType());
        copy(dto, field);
        // save assigns the identity id, so the returned DTO carries it.
        HibernateUtil.getSession().save(field);
        return toDto(field);
    }

    public ApplicationFieldDefinitionDto updateField(Long objectId, Long fieldId, ApplicationFieldDefinitionDto dto) {
        // The loaded entity is managed, so no save call is needed: the changes are written at
        // commit. A failed check throws an unchecked exception, which rolls the transaction back.
        ApplicationFieldDefinition field = find(objectId, fieldId);
        field.setType(dto.getType());
        copy(dto, field);
        return toDto(field);
    }

    public void deleteField(Long objectId, Long fieldId) {
        HibernateUtil.getSession().delete(find(objectId, fieldId));
    }

    private ApplicationFieldDefinition find(Long objectId, Long fieldId) {
        ApplicationFieldDefinition field = (ApplicationFieldDefinition) HibernateUtil.getSession().get(ApplicationFieldDefinition.class, fieldId);
        // A field of another object gives the same 404 as a missing field, so ids cannot reach
        // across objects.
        if (field == null || !field.getAppObjectId().equals(objectId)) {
            throw new FieldNotFoundException(objectId, fieldId);
        }
        return field;
    }

    private void copy(ApplicationFieldDefinitionDto dto, ApplicationFieldDefinition field) {
        // A blank name such as "  " is rejected, but an accepted name is stored untrimmed.
        if (dto.getName() == null || dto.getName().trim().isEmpty() || field.getType() == null) {
            throw new IllegalArgumentException("A field needs a name and a type");
        }
        field.setName(dto.getName());
        field.setLabel(dto.getLabel());
        field.setRequired(dto.isRequired());
    }

    private ApplicationFieldDefinitionDto toDto(ApplicationFieldDefinition field) {
        return new ApplicationFieldDefinitionDto(field.getId(), field.getAppObjectId(), field.getName(), field.getLabel(),
                field.getType(), field.isRequired());
    }
}
