package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarSharePermissionLevel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A share of a user calendar with one user or one group, at a permission level, as the sharing screen shows it. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserCalendarShareDto {
    private Long id;
    private Long calendarId;
    private String userName;
    private String groupName;
    private UserCalendarSharePermissionLevel permissionLevel;
}
