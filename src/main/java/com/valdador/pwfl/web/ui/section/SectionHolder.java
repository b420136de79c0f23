package com.valdador.pwfl.web.ui.section;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Keeps the sections that a page stored (e.g. the result of a search, which the result menu's
 * actions act on) so that a later request can find them by their id. The newest sections are
 * kept; the oldest are dropped when more than {@link #MAX_SECTIONS} are held.
 */
@Component
public class SectionHolder {

	/** What a page stores: anything with an id unique among the held sections. */
	public interface Section {

		String getId();
	}

	static final int MAX_SECTIONS = 1000;

	private final Map<String, Section> sections = Collections.synchronizedMap(
			new LinkedHashMap<String, Section>(16, 0.75f, false) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Section> eldest) {
					return size() > MAX_SECTIONS;
				}
			});

	public void save(Section section) {
		sections.put(section.getId(), section);
	}

	/** The section stored under this id, or null when none is held (any more). */
	public Section get(String id) {
		return sections.get(id);
	}
}
