/*
 * Holds one document view rule. It records the process, task and user it applies to, and the
 * document class and name regex that select files. It also holds the order and number of files to
 * show, where they are shown, and which online viewers may open Office files. DocumentViewsMethods
 * stores it through Hibernate, builds query examples from it with its setters, and reads amount,
 * is_descending, regex and doc_class_id when filtering files.
 */
package com.talrarex.database.documentViews;

/**
 * The Lombok builder goes through the all-args constructor, so fields not set on the builder stay
 * null and the no-arg defaults below do not apply.
 */
@lombok.Builder
@lombok.AllArgsConstructor
public class DocumentViewsTable {

	private Long id;
	private String document_view_name;
	private String document_view_desc;
	private String proc_def_id;
	private String task_def_id;
	private String user_id;
	private Long doc_class_id;
	private Boolean is_descending;
	private Integer amount;
	private String regex;
	private DocumentViewDisplayLocation showOn;
	/** Whether the view lets MS Office documents be shown by Office 365 (OneDrive), by Google Docs. */
	private Boolean displayByOffice365;
	private Boolean displayByGoogleDocs;

	/**
	 * Defaults when created through this constructor: files are taken in reverse order, at most
	 * two per view when filtering.
	 */
	public DocumentViewsTable(){
		is_descending = true;
		amount = 2;
	}

	/**
	 * Leaves id, showOn and both display flags null. addDocumentView saves objects built this way,
	 * and getDocumentViewForCurrentTask uses one as a query example.
	 */
	public DocumentViewsTable(String document_view_name, String document_view_desc,	String proc_def_id,
			String task_def_id, String user_id, Long doc_class_id, Boolean is_descending, Integer amount, String regex){

		this.document_view_name = document_view_name;
		this.document_view_desc = document_view_desc;
		this.proc_def_id = proc_def_id;
		this.task_def_id = task_def_id;
		this.user_id = user_id;
		this.doc_class_id = doc_class_id;
		this.is_descending = is_descending;
		this.amount = amount;
		this.regex = regex;
	}

	public Long getId() {
		return id;
	}

	public String getDocument_view_name() {
		return document_view_name;
	}

	public String getDocument_view_desc() {
		return document_view_desc;
	}

	public String getProc_def_id() {
		return proc_def_id;
	}

	public String getTask_def_id() {
		return task_def_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public Long getDoc_class_id() {
		return doc_class_id;
	}

	public Boolean getIs_descending() {
		return is_descending;
	}

	public Integer getAmount() {
		return amount;
	}

	public String getRegex() {
		return regex;
	}

	/**
	 * Private, so callers cannot change the key; addDocumentView reads it back once save has
	 * filled it in.
	 */
	private void setId(Long id) {
		this.id = id;
	}

	public void setDocument_view_name(String document_view_name) {
		this.document_view_name = document_view_name;
	}

	public void setDocument_view_desc(String document_view_desc) {
		this.document_view_desc = document_view_desc;
	}

	public void setProc_def_id(String proc_def_id) {
		this.proc_def_id = proc_def_id;
	}

	public void setTask_def_id(String task_def_id) {
		this.task_def_id = task_def_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setDoc_class_id(Long doc_class_id) {
		this.doc_class_id = doc_class_id;
	}

	public void setIs_descending(Boolean is_descending) {
		this.is_descending = is_descending;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public DocumentViewDisplayLocation getShowOn() {
		return showOn;
	}

	public void setShowOn(DocumentViewDisplayLocation showOn) {
		this.showOn = showOn;
	}

	/**
	 * A stored null reads as false, so callers never get null here, while the setter still accepts
	 * null.
	 */
	public Boolean getDisplayByOffice365() {
		return Boolean.TRUE.equals(displayByOffice365);
	}

	public void setDisplayByOffice365(Boolean displayByOffice365) {
		this.displayByOffice365 = displayByOffice365;
	}

	public Boolean getDisplayByGoogleDocs() {
		return Boolean.TRUE.equals(displayByGoogleDocs);
	}

	public void setDisplayByGoogleDocs(Boolean displayByGoogleDocs) {
		this.displayByGoogleDocs = displayByGoogleDocs;
	}
}
