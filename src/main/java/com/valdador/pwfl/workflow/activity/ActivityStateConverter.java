package com.valdador.pwfl.workflow.activity;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores an {@link ActivityState} as the key of its row in the engine's activitystates table.
 */
@Converter
public class ActivityStateConverter implements AttributeConverter<ActivityState, Long> {

    @Override
    public Long convertToDatabaseColumn(ActivityState state) {
        return state == null ? null : state.getObjectId();
    }

    @Override
    public ActivityState convertToEntityAttribute(Long objectId) {
        return objectId == null ? null : ActivityState.getState(objectId);
    }
}
