package com.valdador.pwfl.webapp;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.springframework.web.servlet.function.HandlerFunction;
import org.springframework.web.servlet.function.ServerResponse;
import org.springframework.web.util.UriUtils;

@UtilityClass
public class Routes {
	private static final Pattern PERCENT_ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");

	public static HandlerFunction<ServerResponse> view(@NonNull String viewName) {
		return request -> ServerResponse.ok().render(viewName);
	}

	/**
	 * Keeps the scheme, host and query, and replaces the path with context path plus redirectPath.
	 */
	public static HandlerFunction<ServerResponse> pathRedirect(@NonNull String redirectPath) {
		return request -> {
			// requests without a query string keep no query
			String queryString = request.servletRequest().getQueryString();
			// The raw query is appended as is; existing escapes are kept so "%20" does not
			// become "%2520", and only characters not allowed in a query are escaped.
			URI target = request.uriBuilder()
					.replacePath(request.requestPath().contextPath() + redirectPath)
					.replaceQuery(null)
					.build();
			return ServerResponse.permanentRedirect(
					queryString == null ? target : URI.create(target + "?" + encodeQuery(queryString)))
					.build();
		};
	}

	private static String encodeQuery(String query) {
		StringBuilder result = new StringBuilder();
		Matcher matcher = PERCENT_ESCAPE.matcher(query);
		int last = 0;
		while (matcher.find()) {
			result.append(UriUtils.encodeQuery(query.substring(last, matcher.start()), UTF_8)).append(matcher.group());
			last = matcher.end();
		}
		return result.append(UriUtils.encodeQuery(query.substring(last), UTF_8)).toString();
	}
}
