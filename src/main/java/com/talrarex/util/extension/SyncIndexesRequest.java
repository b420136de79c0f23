/*
 * Plain mutable holder for one index sync request: a document id plus the index values to write
 * onto every archived file that carries that id. SyncIndexesTask reads docId to find the files,
 * then copies each other getter's value, set or not, into the index of the matching name. Every
 * field here except docId maps to exactly one index. Nothing is validated, so empty strings and
 * nulls pass straight through to the index update.
 */
package com.talrarex.util.extension;

import java.util.Date;

public class SyncIndexesRequest {
	/**
	 * Dates are kept as java.util.Date and go into the index map as Date objects, not as formatted
	 * strings.
	 */
	private Date accountingDate;
	private String accountingDocumentNo;
	private String agreementNo;
	private String barcode;
	/**
	 * Search key rather than a written value: files whose docId index equals this value receive
	 * all the other fields. A value that matches no file makes the whole request a no-op.
	 */
	private String docId;
	private String documentClass;
	private String documentType;
	private String economicDepartment;
	private String invoiceNo;
	private Date issueDate;
	private String invoiceType;
	private String projectNo;
	private String readSoftNo;
	/**
	 * The three refinancing codes, the three refinancing numbers and the three request numbers are
	 * separate numbered slots. Each is written to its own index, and slots left unset are still
	 * sent, as null.
	 */
	private String refinancingAgreementCode1;
	private String refinancingAgreementCode2;
	private String refinancingAgreementCode3;
	private String refinancingAgreementNo1;
	private String refinancingAgreementNo2;
	private String refinancingAgreementNo3;
	private String supplierNo;
	private String requestNo1;
	private String requestNo2;
	private String requestNo3;
	private String projectName;
	
	/**
	 * Returns the stored Date object itself, so a caller that mutates it changes this request's
	 * value too.
	 */
	public Date getAccountingDate() {
		return accountingDate;
	}
	
	/**
	 * Stores the caller's Date reference without copying it. Later changes to that object show up
	 * here and in any index map built from this request before the update runs.
	 */
	public void setAccountingDate(Date accountingDate) {
		this.accountingDate = accountingDate;
	}
	
	public String getAccountingDocumentNo() {
		return accountingDocumentNo;
	}
	
	public void setAccountingDocumentNo(String accountingDocumentNo) {
		this.accountingDocumentNo = accountingDocumentNo;
	}
	
	public String getAgreementNo() {
		return agreementNo;
	}
	
	public void setAgreementNo(String agreementNo) {
		this.agreementNo = agreementNo;
	}
	
	public String getBarcode() {
		return barcode;
	}
	
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	
	public String getDocId() {
		return docId;
	}
	
	/**
	 * Changing docId after the task has started has no effect on a request already searched,
	 * because run reads it once per request.
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}
	
	public String getDocumentClass() {
		return documentClass;
	}
	
	public void setDocumentClass(String documentClass) {
		this.documentClass = documentClass;
	}
	
	public String getDocumentType() {
		return documentType;
	}
	
	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
	
	public String getEconomicDepartment() {
		return economicDepartment;
	}
	
	public void setEconomicDepartment(String economicDepartment) {
		this.economicDepartment = economicDepartment;
	}
	
	public String getInvoiceNo() {
		return invoiceNo;
	}
	
	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}
	
	public Date getIssueDate() {
		return issueDate;
	}
	
	/**
	 * Same reference semantics as the accounting date: the Date is shared, not copied.
	 */
	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getProjectNo() {
		return projectNo;
	}
	
	public void setProjectNo(String projectNo) {
		this.projectNo = projectNo;
	}
	
	public String getReadSoftNo() {
		return readSoftNo;
	}
	
	public void setReadSoftNo(String readSoftNo) {
		this.readSoftNo = readSoftNo;
	}
	
	public String getRefinancingAgreementCode1() {
		return refinancingAgreementCode1;
	}
	
	public void setRefinancingAgreementCode1(String refinancingAgreementCode1) {
		this.refinancingAgreementCode1 = refinancingAgreementCode1;
	}
	
	public String getRefinancingAgreementCode2() {
		return refinancingAgreementCode2;
	}
	
	public void setRefinancingAgreementCode2(String refinancingAgreementCode2) {
		this.refinancingAgreementCode2 = refinancingAgreementCode2;
	}
	
	public String getRefinancingAgreementCode3() {
		return refinancingAgreementCode3;
	}
	
	public void setRefinancingAgreementCode3(String refinancingAgreementCode3) {
		this.refinancingAgreementCode3 = refinancingAgreementCode3;
	}
	
	public String getRefinancingAgreementNo1() {
		return refinancingAgreementNo1;
	}

	public void setRefinancingAgreementNo1(String refinancingAgreementNo1) {
		this.refinancingAgreementNo1 = refinancingAgreementNo1;
	}

	public String getRefinancingAgreementNo2() {
		return refinancingAgreementNo2;
	}

	public void setRefinancingAgreementNo2(String refinancingAgreementNo2) {
		this.refinancingAgreementNo2 = refinancingAgreementNo2;
	}

	public String getRefinancingAgreementNo3() {
		return refinancingAgreementNo3;
	}

	public void setRefinancingAgreementNo3(String refinancingAgreementNo3) {
		this.refinancingAgreementNo3 = refinancingAgreementNo3;
	}

	public String getSupplierNo() {
		return supplierNo;
	}
	
	public void setSupplierNo(String supplierNo) {
		this.supplierNo = supplierNo;
	}

	public String getRequestNo1() {
		return requestNo1;
	}

	public void setRequestNo1(String requestNo1) {
		this.requestNo1 = requestNo1;
	}

	public String getRequestNo2() {
		return requestNo2;
	}

	public void setRequestNo2(String requestNo2) {
		this.requestNo2 = requestNo2;
	}

	public String getRequestNo3() {
		return requestNo3;
	}

	public void setRequestNo3(String requestNo3) {
		this.requestNo3 = requestNo3;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
}
