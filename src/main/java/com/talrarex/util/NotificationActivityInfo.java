package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity that a notification definition covers: the activity's id and name and the row that
 * joins it to the definition.
 */
@Getter
@Setter
public class NotificationActivityInfo {
	private String m_sNotificationDefId;
	private String m_sNotificationProcActDefId;
	private String m_sNotificationActivityId;
	private String m_sNotificationActivityName;
}
