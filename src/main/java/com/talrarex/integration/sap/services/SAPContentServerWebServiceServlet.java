package com.talrarex.integration.sap.services;

import javax.servlet.ServletException;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.codehaus.xfire.transport.http.XFireServlet;

/**
 * The SAP Content Server web service (syncIndexes) at /services/SAPContentServerService (WSDL with ?wsdl):
 * XFire's servlet with the service registered here, each call checked first by
 * SAPContentServerServiceRestrictionHandler.
 */
public class SAPContentServerWebServiceServlet extends XFireServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		super.init();
		XFire xfire = getXFire();
		Service service = new ObjectServiceFactory(xfire.getTransportManager())
				.create(ISAPContentServerService.class, "SAPContentServerService", null, null);
		service.setInvoker(new BeanInvoker(new SAPContentServerServiceImpl()));
		service.addInHandler(new SAPContentServerServiceRestrictionHandler());
		xfire.getServiceRegistry().register(service);
	}
}
