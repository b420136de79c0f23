/*
 * Creates SpringMessageResources for each Struts config name, all using SpringContext's
 * MessageSource and this factory's returnNull setting.
 */
package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.util.SpringContext;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

public class SpringMessageResourcesFactory extends MessageResourcesFactory {
	
	@Override
	public MessageResources createResources(String config) {
		return new SpringMessageResources(SpringContext.getInstance(), this, config, returnNull);
	}

}
