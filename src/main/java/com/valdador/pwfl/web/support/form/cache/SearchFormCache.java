package com.valdador.pwfl.web.support.form.cache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

/**
 * The search forms of the views a user has opened, per HTTP session and search id (the session attribute
 * {@link #SESSION_ATTRIBUTE}). A form not used for an hour is dropped, and a session keeps at most 100.
 */
@Component
public class SearchFormCache {

	public static final String SESSION_ATTRIBUTE = "searchFormCache";

	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** The session's cache, made on first use. */
	@SuppressWarnings("unchecked")
	public Cache<String, SearchFormCachedItem> getCache(HttpSession session) {
		synchronized (session) {
			Cache<String, SearchFormCachedItem> cache = (Cache<String, SearchFormCachedItem>) session.getAttribute(SESSION_ATTRIBUTE);
			if (cache == null) {
				cache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).maximumSize(100).build();
				session.setAttribute(SESSION_ATTRIBUTE, cache);
			}
			return cache;
		}
	}

	public void cacheSearchForm(HttpSession session, String searchId, SearchFormCachedItem item) {
		getCache(session).put(searchId, item);
	}

	/**
	 * The form cached under the search id in the session of the request this thread serves; empty when
	 * there is no such form (or no request or session).
	 */
	public Optional<SearchFormModelDto> getSearchFormFromCache(String searchId) throws IOException {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpSession session = attributes == null ? null : attributes.getRequest().getSession(false);
		if (session == null) {
			return Optional.empty();
		}
		SearchFormCachedItem item = getCache(session).getIfPresent(searchId);
		if (item == null) {
			return Optional.empty();
		}
		String json = new String(Base64.getDecoder().decode(item.encodedSearchForm()), StandardCharsets.UTF_8);
		return Optional.of(mapper.readValue(json, SearchFormModelDto.class));
	}
}
