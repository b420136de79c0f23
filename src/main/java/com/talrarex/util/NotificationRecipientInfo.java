package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A recipient of a notification definition: its row id, type (user, group, position...), value
 * and whether it is excluded.
 */
@Getter
@Setter
public class NotificationRecipientInfo {
	private String m_sNotificationDefId;
	private String m_sNotificationRecipientId;
	private String m_sNotificationRecipientType;
	private String m_sNotificationRecipient;
	private String m_sNotificationRecipientExcluded;
}
