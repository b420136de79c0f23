/*
 * Posts an approved invoice to SAP from values held in the process context. It builds a header map
 * with a matching map of "X" flags, one PO item map per purchase-order line and one GL item map
 * per cost-centre line. The item maps come from semicolon-separated context lists read by
 * position. Before posting it asks SAP for the invoice status and reference number and, if SAP has
 * renumbered the invoice, switches to the new number and fiscal year. The result sets Action and
 * status, and the finally block saves the context to both the process and the activity; errors are
 * logged and commented, not rethrown.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.RfcBapiManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendDataToSAP {

    public static Logger log = Logger.getLogger(SendDataToSAP.class);

    public static void execute(AppParameter processid, AppParameter activityid) throws Exception {
        log.trace("*** SendDataToSAP application ***");

        String sProcessId = (String) processid.the_value;
        String sActivityid = (String) activityid.the_value;

        ProcessService ps = ServiceFactory.getProcessService();
        ActivityService as = ServiceFactory.getActivityService();

        Map<String, Object> ctx = ps.getProcessContext(sProcessId);

        // Default Action; it is what gets saved if the renumbering branch stores the context
        // before the post result is known.
        ctx.put("Action", "go_to_verify");

        String msgToSap = "";

        try {
            //Pobranie wartosci do wysyłki
            String poLineItem = (String) ctx.get("po_line_item");
            String costCenter = (String) ctx.get("cost_centre_cc");
            String supplierVat = (String) ctx.get("supplier_tax_id");
            
            Map<String, Object> headerDataMap = new HashMap<>();

            // DIFF_INV is set from supplier_no only when po_line_item is empty; a missing
            // po_line_item throws here.
            if (poLineItem.equals("")) {
                headerDataMap.put("DIFF_INV", ctx.get("supplier_no"));
            }

            // Dashes are removed, so a value in yyyy-MM-dd form is sent as yyyyMMdd.
            headerDataMap.put("PSTNG_DATE", ctx.get("posting_date").toString().replace("-", ""));
            headerDataMap.put("DOC_DATE", ctx.get("invoice_date").toString().replace("-", ""));
            headerDataMap.put("REF_DOC_NO", ctx.get("invoice_no"));
            headerDataMap.put("DOC_TYPE", ctx.get("sap_document_type"));
            headerDataMap.put("GROSS_AMOUNT", ctx.get("gross_value"));
            headerDataMap.put("CURRENCY", ctx.get("currency"));
            headerDataMap.put("BLINE_DATE", ctx.get("invoice_date").toString().replace("-", ""));
            headerDataMap.put("ITEM_TEXT", "ACCEPTED");
            headerDataMap.put("PMNT_BLOCK", "A");
            headerDataMap.put("DOC_TYPE", ctx.get("invoice_type"));
            
            headerDataMap.put("CALC_TAX_IND", "X");
            
            Map<String, Object> headerDataXMap = new HashMap<>();
            // Built from the finished header so every header key sent gets an "X"; it must run
            // after the last header put, or later fields would lack a flag.
            for (Map.Entry<String, Object> entry : headerDataMap.entrySet()) {
                headerDataXMap.put(entry.getKey(), "X");
            }
            // msgToSap is a readable log of what is sent; it is stored in post_sap_data, not
            // passed to the post call.
            msgToSap = "[HEADERDATA]: " + headerDataMap.toString() + "\n";

            List<Map<String, Object>> poItemListMap = new ArrayList<Map<String, Object>>();

            int glItemRowNum = 0;

            if (!poLineItem.equals("")) {
                msgToSap = msgToSap + "[POITEMDATA]\n";
                // Every PO list is read at index i, so each needs at least as many entries as
                // po_line_item; a shorter list throws ArrayIndexOutOfBoundsException and ends in
                // the error path.
                String[] poLineItemTab = ctx.get("po_line_item").toString().split(";", -1);
                String[] poNumber = ctx.get("po_number").toString().split(";", -1);
                String[] poQuantity = ctx.get("po_quantity").toString().split(";", -1);
                String[] poUnit = ctx.get("po_unit").toString().split(";", -1);
                String[] poNetAmount = ctx.get("po_net_amount").toString().split(";", -1);
                String[] poTaxCode = ctx.get("po_vat_code").toString().split(";", -1);
                
                for (int i = 0; i < poLineItemTab.length; i++) {
                    Map<String, Object> poItem = new HashMap<>();
                    
                    // Empty fields are left out of the item map rather than sent as blanks.
                    if (!poLineItemTab[i].isEmpty()) {
                        poItem.put("PO_ITEM", poLineItemTab[i]);
                    }

                    if (!poNumber[i].isEmpty()) {
                        poItem.put("PO_NUMBER", poNumber[i]);
                    }

                    if (!poQuantity[i].isEmpty()) {
                        poItem.put("QUANTITY", poQuantity[i]);
                    }

                    if (!poUnit[i].isEmpty()) {
                        poItem.put("PO_UNIT", poUnit[i]);
                    }

                    if (!poNetAmount[i].isEmpty()) {
                        poItem.put("ITEM_AMOUNT", poNetAmount[i]);
                    }

                    if (!poTaxCode[i].isEmpty()) {
                        poItem.put("TAX_CODE", poTaxCode[i]);
                    }
                    // Item numbers start at 1, so the first PO line is item 1.
                    poItem.put("INVOICE_DOC_ITEM", i + 1);

                    poItemListMap.add(poItem);

                    msgToSap = msgToSap + poItem.toString() + "\n";
                }

                // GL numbering continues after the PO items. This value is the PO line count and the
                // GL loop adds i + 1. Example: 3 PO lines give 3, so GL items are numbered 4, 5 and
                // so on.
                glItemRowNum = poLineItemTab.length;
            }

            List<Map<String, Object>> glItemListMap = new ArrayList<Map<String, Object>>();

            if (!costCenter.equals("")) {
                // This split uses -1 like the other lists, so trailing empty cost centres keep their
                // positions and every GL entry gets a line.
                String[] costCenterTab = costCenter.split(";", -1);
                String[] internalOrder = ctx.get("internal_order").toString().split(";", -1);
                String[] assets = ctx.get("assets").toString().split(";", -1);
                String[] glAccount = ctx.get("gl_account").toString().split(";", -1);
                String[] netAmount = ctx.get("net_amount").toString().split(";", -1);
                String[] vatCode = ctx.get("vat_code").toString().split(";", -1);

                msgToSap = msgToSap + "[GLITEMDATA]\n";
                for (int i = 0; i < costCenterTab.length; i++) { 
                        
                		String vatCodeI = vatCode[i];
                		
                		// A blank VAT code, or a supplier tax id not starting with "pl" in any
                		// case, forces tax code E0. Example: supplier "DE123" with VAT code "V1"
                		// still sends E0.
                		if (vatCodeI.equals("") || !supplierVat.toLowerCase().startsWith("pl")) {
                			vatCodeI = "E0";
                		}
                		
                        Map<String, Object> glItem = new HashMap<>();
                        if (!costCenterTab[i].isEmpty()) {
                            glItem.put("COSTCENTER", costCenterTab[i]);
                        }

                        if (!internalOrder[i].isEmpty()) {
                            glItem.put("ORDERID", internalOrder[i]);
                        }

                        if (!assets[i].isEmpty()) {
                            glItem.put("ASSET_NO", assets[i]);
                        }

                        if (!glAccount[i].isEmpty()) {
                            glItem.put("GL_ACCOUNT", glAccount[i]);
                        }

                        if (!netAmount[i].isEmpty()) {
                            glItem.put("ITEM_AMOUNT", netAmount[i]);
                            // A leading minus marks a credit line with indicator H; anything else,
                            // zero included, is debit S. The amount is sent with its sign.
                            if (netAmount[i].toString().startsWith("-")){
                                glItem.put("DB_CR_IND","H");   
                            }else{
                                glItem.put("DB_CR_IND","S");  
                            }
                        }

                        // The tax code is sent only on lines that carry a GL account.
                        if (!glAccount[i].isEmpty()) {
                            glItem.put("TAX_CODE", vatCodeI);
                        }

                        // company_code is copied onto every GL line.
                        glItem.put("COMP_CODE", ctx.get("company_code"));
                        glItem.put("INVOICE_DOC_ITEM", glItemRowNum + (i + 1));

                        glItemListMap.add(glItem);

                        msgToSap = msgToSap + glItem.toString() + "\n";
                    
                }
            }

            String sapDocNr = (String)ctx.get("sap_inv_number"); 
            log.debug("Ksiegowanie faktury o nr: " + sapDocNr);
            log.debug("msgToSap: " + msgToSap);

            ctx.put("post_sap_data", msgToSap);

            Properties connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
            
            //Zweryfikowanie statusu faktury w SAP i jej numeru (czy nie zmienil sie w trakcie procesu)
            String invoiceDate = (String) ctx.get("posting_date");
            String year = "";
            
            // Same year rule as the data load: the first four characters of posting_date, or the
            // current year when it is four characters or shorter.
            if (invoiceDate.length() > 4){
            	year = invoiceDate.substring(0,4);
            }else{
            	DateFormat dateFormat = new SimpleDateFormat("yyyy");
            	year = dateFormat.format(new Date());
            }
            
            log.debug("Sprawdzenie czy faktura nie zmienila numeru po stronie SAP");
            // A null INVOICE_STATUS throws at the check below and ends in the error path;
            // REF_DOC_NO is read only when the status is 2.
            Map<String, String> responseDocNr = RfcBapiManager.getInvoiceStatusAndRefDocNr(sapDocNr, year);
          
            String status = responseDocNr.get("INVOICE_STATUS");
            String refDocNr = responseDocNr.get("REF_DOC_NO");
           
            log.debug("INVOICE STATUS FROM SAP: " + status);
            log.debug("INVOICE REF DOC NR FROM SAP: " + refDocNr);
            
            // Renumbering is detected only when the status is 2 and REF_DOC_NO starts with this
            // fixed prefix; otherwise the original number and year are posted.
            if ((status.compareToIgnoreCase("2")==0) && (refDocNr.startsWith("&&51056"))){ //Sytuacja, gdy faktura dostala nowy numer w SAP
            	log.debug("FAKTURA ZMIENILA NUMER! Pobieramy nowy");
            	
            	// REF_DOC_NO is split into two leading characters that are dropped, the new
            	// document number, and a four-character fiscal year at the end.
            	String newFiscalYear = refDocNr.substring(refDocNr.length() - 4, refDocNr.length());
            	log.debug("NEW fiscal_year: " + newFiscalYear);
            	String newSapDocNr = refDocNr.substring(2, refDocNr.length() - 4);
            	log.debug("NEW sap_inv_number: " + newSapDocNr);
            	
            	// fiscal_year is updated only if the context already has that key, while
            	// sap_inv_number is always replaced.
            	if (ctx.containsKey("fiscal_year")) {
            		ctx.put("fiscal_year", newFiscalYear);
            	}
            	ctx.put("sap_inv_number", newSapDocNr);
            	// The new number is saved before posting, with Action still go_to_verify at this
            	// point; the finally block saves the context again later.
            	as.setActivityContext(sProcessId, sActivityid, ctx);
            	ps.setProcessContext(sProcessId, ctx);
            	
            	Tools.addCommentAsAdmin("SAP invoice number has been changed. From " + sapDocNr + " TO " + newSapDocNr + ". FiscalYear: "  + newFiscalYear, sActivityid, sProcessId);
            	
            	// The post below uses the new number and year.
            	year = newFiscalYear;
            	sapDocNr = newSapDocNr;
            } else {
            	log.debug("FAKTURA NIE ZMIENILA NUMERU");
            }
            
            String response = RfcBapiManager.postDataToSap(connectProperties, sapDocNr, headerDataMap, headerDataXMap, poItemListMap, glItemListMap, year);

            // A response containing "SAP MESSAGE:" counts as a failed post, and its whole text
            // goes into an admin comment; any other text counts as success.
            if (response.contains("SAP MESSAGE:")) {
            	log.debug("Blad podczas przesylania do SAP");
                ctx.put("status", "Send data to SAP- ERROR");
                ctx.put("Action", "error");
                log.debug("error");
                Tools.addCommentAsAdmin(response, sActivityid, sProcessId);
            } else {
                ctx.put("status", "Value approval");
                ctx.put("Action", "success");
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Tools.addCommentAsAdmin("Send data to SAP ERROR. MSG: " + e.getMessage(), sActivityid, sProcessId);
            ctx.put("Action", "error");
            ctx.put("status", "Send data to SAP- ERROR");
            // The return still runs the finally block, so the error Action and status are saved;
            // the exception is not rethrown.
            return;
        } finally {
            log.debug("Ustawienie ProcessContextu");
            // The process and activity contexts receive the same map on every exit.
            ps.setProcessContext(sProcessId, ctx);
            as.setActivityContext(sProcessId, sActivityid, ctx);
        }
    }

}
