package com.talrarex.services.CUF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.SpringContext;

/** A file saved through the archive web service (SOAP, base64 content) on the started program's archive. */
public class ArchiveServicesWebServiceServletDBTest {

	private static final String SCHEMA = "test_h_archive_ws";

	private static XmlWebApplicationContext context;
	private static ApplicationContext previous;
	private static java.lang.reflect.Field configured;

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		SAPContentServerDBTest.createArchiveDirectory(context, "ws");
		// as the started program is once PlusWorkflowListener has run PlusWorkflow.configure
		configured = com.talrarex.util.PlusWorkflow.class.getDeclaredField("systemConfigured");
		configured.setAccessible(true);
		configured.set(null, true);
	}

	@AfterClass
	public static void stop() throws Exception {
		configured.set(null, false);
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}

	@Test
	public void aFileOf12000BytesComesBackWhole() throws Exception {
		DocumentClass dc = new DocumentClass();
		dc.setName("Umowy");
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		context.getBean(DocumentClassService.class).createDocumentClass(dc);
		ArchiveServicesWebServiceServlet servlet = new ArchiveServicesWebServiceServlet();
		servlet.init(new MockServletConfig(new MockServletContext(), "archiveServices"));
		byte[] content = new byte[12000];
		new Random(7).nextBytes(content);
		String[] params = { "admin", "admin", String.valueOf(dc.getId()), "umowa.bin", "12000", "1", "Umowa", "",
				Base64.getEncoder().encodeToString(content) };
		StringBuilder args = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			args.append("<a:in").append(i).append('>').append(params[i]).append("</a:in").append(i).append('>');
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/ArchiveServices");
		request.setServletPath("/services/ArchiveServices");
		request.setContentType("text/xml; charset=UTF-8");
		request.setContent(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a=\"http://CUF.services.talrarex.com\">"
				+ "<soap:Body><a:SaveDocumentInArchive>" + args + "</a:SaveDocumentInArchive></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertEquals(response.getContentAsString(), 200, response.getStatus());
		String answer = response.getContentAsString();
		String fileId = answer.replaceAll("(?s).*<ns1:out>(-?\\d+)</ns1:out>.*", "$1");
		assertArrayEquals(content, new ArchiveServicesImpl().GetDocument("admin", "admin", fileId).getAbContent());
	}
}
