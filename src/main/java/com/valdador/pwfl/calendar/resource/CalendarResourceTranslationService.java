package com.valdador.pwfl.calendar.resource;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.calendar.support.CalendarAccess;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The names and descriptions of calendar resources in the user's language.
 */
@Service
public class CalendarResourceTranslationService {

	/** The translated name or description; null when no resource has that id. */
	@Transactional(readOnly = true)
	public String getCalendarResourceTranslation(Long resourceId, TranslatedFieldType type) {
		CalendarResource resource = (CalendarResource) HibernateUtil.getSession().get(CalendarResource.class, resourceId);
		if (resource == null) {
			return null;
		}
		return CalendarAccess.translate(type == TranslatedFieldType.DESCRIPTION ? resource.getDescription() : resource.getName());
	}
}
