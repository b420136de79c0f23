/*
 * Declares Spring MVC functional routes that map .do paths to JSP views; RoutingServlet checks
 * Spring handlers like these before looking for a Struts action.
 */
package com.valdador.pwfl.webapp;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;

@Slf4j
@Configuration
class Router {

	@Bean
	RouterFunction<ServerResponse> routes() {
		return RouterFunctions.route()
				.GET("/WelcomePage.do", Routes.view("/admin/welcomePage.jsp"))
				.GET("/ServerManagement.do", Routes.view("/admin/SystemConfig/ServerManagement/serverManagement.jsp"))
				.GET("//Goto.do", Routes.pathRedirect("/Goto.do"))

				.GET("/WorkflowEditor.do", Routes.view("/workflowEditor/workflowEditor.jsp"))
				.GET("/ApplicationFormCreator.do", Routes.view("/admin/ApplicationFormCreator/applicationFormCreator.jsp"))
				.build();
	}
}
