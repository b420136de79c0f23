package com.talrarex.struts.action;

/**
 * The attaching of documents to a task. bDocumentAdded is false while a document is being attached to
 * the task and true once it is done; the archive search of a task (SearchDocClassesAction with source
 * "task") waits on it, so that it lists the documents as they are after the attach. Nothing in this
 * program attaches through this step, so it stays true and the search goes on at once.
 */
public class AddDocumentToProcessAction {

	public static volatile boolean bDocumentAdded = true;
}
