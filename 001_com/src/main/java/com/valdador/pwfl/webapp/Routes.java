/*
 * Holds factory methods for handler functions: one renders a fixed view with 200 OK, the other
 * answers with a permanent redirect to a fixed path under the request's context path.
 */
package com.valdador.pwfl.webapp;

import static java.net.URLDecoder.decode;
import static java.nio.charset.StandardCharsets.UTF_8;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.springframework.web.servlet.function.HandlerFunction;
import org.springframework.web.servlet.function.ServerResponse;

@UtilityClass
public class Routes {
	public static HandlerFunction<ServerResponse> view(@NonNull String viewName) {
		return request -> ServerResponse.ok().render(viewName);
	}

	public static HandlerFunction<ServerResponse> pathRedirect(@NonNull String redirectPath) {
		return request -> {
			// requests without a query string keep no query
			String queryString = request.servletRequest().getQueryString();
			// The target reuses the incoming URI but swaps the path for context path plus
			// redirectPath and sets the query URL-decoded: context "/app", redirectPath "/Goto.do"
			// and query "id=5" give "/app/Goto.do?id=5".
			return ServerResponse.permanentRedirect(
					request.uriBuilder()
							.replacePath(request.requestPath().contextPath() + redirectPath)
							.replaceQuery(queryString == null ? null : decode(queryString, UTF_8))
							.build())
					.build();
		};
	}
}
