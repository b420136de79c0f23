package com.valdador.pwfl.web.dto.activity;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A delegation of a task, as the task's page lists it: who delegated it (user id) to whom (login and full name),
 * and whether the delegation is no longer in force. Ordered by the delegate's full name, then login.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DelegatedActivityDto implements Comparable<DelegatedActivityDto> {

    private static final Comparator<DelegatedActivityDto> ORDER = Comparator
            .comparing(DelegatedActivityDto::getDelegatedUserFullName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
            .thenComparing(DelegatedActivityDto::getDelegatedUser, Comparator.nullsFirst(Comparator.naturalOrder()));

    private Long id;
    private String activityId;
    private String userId;
    private String delegatedUser;
    private String delegatedUserFullName;
    private boolean inactive;

    @Override
    public int compareTo(DelegatedActivityDto other) {
        return ORDER.compare(this, other);
    }
}
