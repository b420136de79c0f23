/*
 * Gives static access to three services. The document class service is constructed anew on each
 * call. The XPDL and Word template services are looked up by type through SpringContext.getBean.
 */
package com.valdador.cuf.util;

import com.valdador.cuf.archive.ExtDocumentClassService;
import com.valdador.cuf.archive.internal.ExtDocumentClassServiceImpl;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.cuf.xpdl.XPDLService;
import com.valdador.pwfl.util.SpringContext;

public class CufServiceFactory {

    public static ExtDocumentClassService getDocumentClassService() {
        return new ExtDocumentClassServiceImpl();
    }

    public static XPDLService getXPDLService() {
        return SpringContext.getBean(XPDLService.class);
    }

    public static WordTemplateService getWordTemplateService() {
        return SpringContext.getBean(WordTemplateService.class);
    }
}
