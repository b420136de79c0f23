/*
 * Converts system messages between SystemMessageDto and the SystemMessage entity. Incoming text is
 * trimmed and passed to SystemMessageService for sanitizing according to its message type, and
 * group ids are resolved to UserGroup objects through UserService. The outgoing direction reduces
 * groups back to their object ids.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.systemMessage.SystemMessage;
import com.valdador.pwfl.administration.systemMessage.SystemMessageService;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.administration.systemMessages.SystemMessageDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor_ = @Autowired)
public class SystemMessageMapper {
    private final SystemMessageService systemMessageService;
    private final UserService userService;
    private final MessageHelperBean messageHelper;

    /**
     * A null group list is treated as empty, and a missing start date becomes the current time.
     * Any group id that UserService cannot find makes getUserGroup throw ServiceException, so one
     * bad id fails the whole mapping.
     */
    public SystemMessage toEntity(final SystemMessageDto systemMessageDto) {
        // The commons-lang3 trim returns null for null input, so sanitizeMessage can receive null.
        final String message = StringUtils.trim(systemMessageDto.getMessage());
        final String sanitizedMessage = systemMessageService.sanitizeMessage(message, systemMessageDto.getMessageType());
        final List<UserGroup> groups = Optional.ofNullable(systemMessageDto.getGroups())
                .orElseGet(() -> new ArrayList<>())
                .stream()
                .map(this::getUserGroup)
                .toList();

        return SystemMessage.builder()
                .message(sanitizedMessage)
                .messageType(systemMessageDto.getMessageType())
                .startDate(systemMessageDto.getStartDate() != null ? systemMessageDto.getStartDate() : new Date())
                .finishDate(systemMessageDto.getFinishDate())
                .groups(groups)
                .enabled(systemMessageDto.isEnabled())
                .afterLogin(systemMessageDto.isAfterLogin())
                .build();
    }

    /**
     * Null groups map to an empty list. The list produced by Stream.toList is unmodifiable.
     */
    public SystemMessageDto toDto(final SystemMessage systemMessage) {
        final List<Long> groups = Optional.ofNullable(systemMessage.getGroups())
                .orElseGet(() -> new ArrayList<>())
                .stream()
                .map(UserGroup::getObjectId)
                .toList();

        return SystemMessageDto.builder()
                .id(systemMessage.getId())
                .message(systemMessage.getMessage())
                .messageType(systemMessage.getMessageType())
                .startDate(systemMessage.getStartDate())
                .finishDate(systemMessage.getFinishDate())
                .groups(groups)
                .enabled(systemMessage.isEnabled())
                .afterLogin(systemMessage.isAfterLogin())
                .build();
    }

    /**
     * Resolves one group id, wrapping the lookup in Optional so a null result becomes a
     * ServiceException whose localized message carries the id.
     */
    private UserGroup getUserGroup(final Long groupId) {
        return Optional.ofNullable(userService.getGroup(groupId, new String[0]))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Grupa_o_podanym_id_nie_istnieje", new Object[]{groupId})));
    }
}
