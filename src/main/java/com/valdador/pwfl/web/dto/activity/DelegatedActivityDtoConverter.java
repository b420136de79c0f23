/*
 * Builds a delegation DTO from a delegation record, looking up the delegate through UserService to
 * fill in the full name.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Turns a task delegation into the {@link DelegatedActivityDto} the task's page shows, with the delegate's full name. */
@Component
public class DelegatedActivityDtoConverter {

    @Autowired
    private UserService userService;

    public DelegatedActivityDto convertToDto(DelegatedActivity delegatedActivity) {
        // The user lookup is skipped when no delegate is set; when the lookup finds no user, the
        // full name falls back to the delegate's login, so sorting by full name then uses the
        // login.
        User delegate = delegatedActivity.getDelegatedUser() != null ? userService.getUser(delegatedActivity.getDelegatedUser()) : null;
        // A null inactive flag counts as active, since only Boolean.TRUE marks the delegation
        // inactive.
        return DelegatedActivityDto.builder()
                .id(delegatedActivity.getId())
                .activityId(delegatedActivity.getActivityId())
                .userId(delegatedActivity.getUserId())
                .delegatedUser(delegatedActivity.getDelegatedUser())
                .delegatedUserFullName(delegate != null ? delegate.getFullName() : delegatedActivity.getDelegatedUser())
                .inactive(Boolean.TRUE.equals(delegatedActivity.getInactive()))
                .build();
    }
}
