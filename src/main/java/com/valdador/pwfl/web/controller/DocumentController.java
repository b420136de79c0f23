/*
 * Answers GET /documents/get/{filename} by handing the raw servlet request and response to a
 * ShowFileServlet's doGet.
 */
package com.valdador.pwfl.web.controller;

import com.talrarex.servlet.ShowFileServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("pwflDocumentController")
@RequestMapping(value = "/documents")
public class DocumentController {

	@ResponseBody
	@RequestMapping(value = "get/{filename}", method = RequestMethod.GET)
	public void getDocument(HttpServletRequest request, HttpServletResponse response, @PathVariable("filename") String filename)
			throws IOException, ServletException {
		// A new servlet is built for each call, and the filename variable is not passed to it:
		// doGet gets only the request and response. The method returns nothing, so the reply is
		// whatever doGet writes.
		ShowFileServlet servlet = new ShowFileServlet();
		servlet.doGet(request, response);
	}
}
