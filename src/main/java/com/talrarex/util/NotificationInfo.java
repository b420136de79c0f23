package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One notification definition as the notification pages show it: id, name, the condition (type,
 * variable, value), the activities and recipients it covers, whether the performer gets it,
 * subject and mail template.
 */
@Getter
@Setter
public class NotificationInfo {
	private String m_sNotificationDefId;
	private String m_sNotificationDefName;
	private String m_sNotificationDefConditionType;
	private String m_sNotificationDefConditionVarName;
	private String m_sNotificationDefConditionVal;
	private String m_sNotificationDefActivityDefIds;
	private String m_sNotificationDefRecipients;
	private String m_sNotificationDefRecipientPerformer;
	private String m_sNotificationDefSubject;
	private String m_sNotificationDefTemplatePath;
}
