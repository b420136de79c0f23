package com.talrarex.services.CUF;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.codehaus.xfire.transport.http.XFireServletController;

/**
 * The archive web service (IArchiveServices) at /services/ArchiveServices (WSDL with ?wsdl), as the other
 * system's CopyArchiveBetweenWorkflows calls it: XFire's servlet with the service registered here, each call
 * checked first by ArchiveRestrictionHandler. Mapped at that exact path, the request has no path info, so the
 * service is this one. The service reads its requests with a coalescing XML reader: XFire's Base64Type decodes
 * only the first text piece that the reader hands over, which would cut a file (byte[]) at the reader's buffer.
 */
public class ArchiveServicesWebServiceServlet extends XFireServlet {

	private static final long serialVersionUID = 1L;

	public static final String SERVICE_NAME = "ArchiveServices";

	@Override
	public void init() throws ServletException {
		super.init();
		XFire xfire = getXFire();
		Service service = new ObjectServiceFactory(xfire.getTransportManager()).create(IArchiveServices.class, SERVICE_NAME, null, null);
		service.setInvoker(new BeanInvoker(new ArchiveServicesImpl()));
		service.addInHandler(new ArchiveRestrictionHandler());
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		service.setProperty(XFire.STAX_INPUT_FACTORY, inputFactory);
		xfire.getServiceRegistry().register(service);
	}

	@Override
	public XFireServletController createController() throws ServletException {
		return new XFireServletController(getXFire(), getServletContext()) {
			@Override
			protected String getService(HttpServletRequest request) {
				String name = super.getService(request);
				return name == null ? SERVICE_NAME : name;
			}
		};
	}
}
