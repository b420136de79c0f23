package com.valdador.pwfl.web.support.calendar;

import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarShareDto;
import com.valdador.pwfl.web.dto.calendar.UserCalendarShareDto;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Turns calendars and their shares into the DTOs of the calendar screens and back. A share from the screen names
 * either a user or a group (blank names become null); a user calendar share without a permission level is
 * view-only.
 */
@Component
public class CalendarMapper {

    public CalendarDto toCalendarDto(Calendar calendar) {
        String type = calendar instanceof UserCalendar ? "USER"
                : calendar instanceof ProcessCalendar ? "PROCESS"
                : calendar.getClass().getSimpleName();
        return CalendarDto.builder()
                .id(calendar.getId())
                .name(calendar.getName())
                .color(calendar.getColor())
                .calendarType(type)
                .build();
    }

    public UserCalendarShareDto toUserCalendarShareDto(UserCalendarShare share) {
        return UserCalendarShareDto.builder()
                .id(share.getId())
                .calendarId(share.getCalendarId())
                .userName(share.getUserName())
                .groupName(share.getGroupName())
                .permissionLevel(share.getPermissionLevel())
                .build();
    }

    public UserCalendarShare toUserCalendarShare(UserCalendarShareDto dto) {
        UserCalendarShare share = new UserCalendarShare();
        share.setId(dto.getId());
        share.setCalendarId(dto.getCalendarId());
        share.setUserName(StringUtils.trimToNull(dto.getUserName()));
        share.setGroupName(StringUtils.trimToNull(dto.getGroupName()));
        share.setPermissionLevel(dto.getPermissionLevel() != null ? dto.getPermissionLevel() : UserCalendarSharePermissionLevel.VIEW_ONLY);
        return share;
    }

    public ProcessCalendarShareDto toProcessCalendarShareDto(ProcessCalendarShare share) {
        return ProcessCalendarShareDto.builder()
                .id(share.getId())
                .calendarId(share.getCalendarId())
                .userName(share.getUserName())
                .groupName(share.getGroupName())
                .build();
    }

    public ProcessCalendarShare toProcessCalendarShare(ProcessCalendarShareDto dto) {
        ProcessCalendarShare share = new ProcessCalendarShare();
        share.setId(dto.getId());
        share.setCalendarId(dto.getCalendarId());
        share.setUserName(StringUtils.trimToNull(dto.getUserName()));
        share.setGroupName(StringUtils.trimToNull(dto.getGroupName()));
        return share;
    }
}
