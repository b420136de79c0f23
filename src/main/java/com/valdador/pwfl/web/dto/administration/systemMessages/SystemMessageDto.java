package com.valdador.pwfl.web.dto.administration.systemMessages;

import com.valdador.pwfl.administration.systemMessage.SystemMessageType;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A system message as the administration sends and reads it; groups are the ids of the groups it is shown to. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemMessageDto {

	private Long id;
	private String message;
	private SystemMessageType messageType;
	private Date startDate;
	private Date finishDate;
	private List<Long> groups;
	private boolean enabled;
	private boolean afterLogin;
}
