/*
 * Wraps an XFire dynamic client built from a WSDL URL and calls two remote operations on it: a
 * login and adding an invoice to a VAT register. Both read the first returned object as a string
 * and count an "OK", in any letter case, as success. They differ on failure: the login returns
 * false, while sending an invoice throws.
 */
package com.valdador.client.invoices.integration;

import flexjson.JSONSerializer;

import java.net.URL;

import org.apache.log4j.Logger;
import org.codehaus.xfire.client.Client;

public class WebServiceClient
{
	public static Logger log = Logger.getLogger(WebServiceClient.class);
	public Client client=null;
	
	public WebServiceClient(String wsdlURL)
	{
		try
		{
			// A malformed URL or a WSDL that cannot be loaded is logged and rethrown unchecked, so
			// a constructed instance always has a client.
			URL url = new URL(wsdlURL);
		    this.client = new Client(url);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}
	}
	
	/**
	 * 
	 * @param username
	 * @param password
	 * @param company
	 * @return boolean - true if logined
	 */
	public boolean LoginToOptima(String username,String password,String company) throws Exception
	{	 
	    Object[] res = client.invoke( "LoginToOptima", new Object[] {username,password,company} );
	    if(res.length>0)
	    {
	    	// Assumes the first result is a String; an empty result array gives false.
	    	if(((String)res[0]).compareToIgnoreCase("OK")==0)
	    	{
	    		return true;
	    	}
	    }
	    return false;
	}
	
	public boolean SendInvoiceToVATReg(InvoiceType invoice) throws Exception
	{
		// Drops every class property and any description field, and explicitly includes the
		// position list, which flexjson leaves out by default because it is a collection.
		String sJson = new JSONSerializer().exclude("*.class","description").include("vDecreePositions").serialize(invoice);
		Object[] res = client.invoke( "DodajPozycjeDoRejestruVAT", new Object[] { sJson} );
	    if(res.length>0)
	    {
	    	if(((String)res[0]).compareToIgnoreCase("OK")==0)
	    	{
	    		return true;
	    	}
	    }
	    // The message carries the service's first reply, or nothing when the reply was empty.
	    throw new Exception("Error in SendInvoiceToVATReg:"+(res.length>0 ? (String)res[0] : ""));
	}
}
