/*
 * Declares the operations published by the ArchiveServices web service, each in a plain form and a
 * WithDomain form that adds a domain argument. Every operation beyond the two login checks begins
 * with login and password. ArchiveRestrictionHandler reads those arguments by position before the
 * call runs, so the leading parameters must keep their order.
 */
package com.talrarex.services.CUF;

import com.talrarex.CUF.util.objects.DocumentVersions;
import com.talrarex.CUF.util.objects.PlusWorkflowDocument;

/**
 * <h3>Definicja interfejsu webserwisu ArchiveServices</h3>
 * 
 * <h4>Interfejs webserwisu ArchiveServices 
 * Definiuje publiczne metody dostepne w webserwisie.</h4>
 * 
 *
 */
public interface IArchiveServices {
	
	/**
	 * These two are absent from ArchiveRestrictionHandler's lists of operation names, so a call to
	 * either is refused there before reaching the implementation.
	 */
	public boolean ValidateLogin(String sLogin, String sPassword);
	public boolean ValidateLoginWithDomain(String sLogin, String sPassword, String sDomain);
	
	public int SaveIndeciesInArchive(String sLogin, String sPassword, String 
			sDocClassName, String sFileId, String[] aTemplateNames,
			String sHashMapping);

    /**
     * In every WithDomain signature the domain sits third, after the password, because the handler
     * reads it from argument index 2.
     */
    public int SaveIndeciesInArchiveWithDomain(String sLogin, String sPassword, String sDomain,
			String sDocClassName, String sFileId, String[] aTemplateNames,
			String sHashMapping);
	/**
	 * Content travels as a byte array inside the message body, so the whole file is held in memory
	 * for the call.
	 */
	public int SaveDocumentInArchive(String sLogin, String sPassword, String sDocClassName,
    		String sArchiveNumber, String sDescription, String sVersion,
    		String sHashMapping, String sFileName,
			byte[] bContent);
    
    public int SaveDocumentInArchiveWithDomain(String sLogin, String sPassword, String sDomain,
    		String sDocClassName, String sArchiveNumber, String sDescription,
    		String sVersion, String sHashMapping,
			String sFileName, byte[] bContent);
    public String GetArchiveDocClasses(String sLogin, String sPassword);
    public String GetArchiveDocClassesWithDomain(String sLogin, String sPassword, String sDomain);
    public String GetArchiveDocClassIndecies(String sLogin, String sPassword, String sDocumentClassName);
    public String GetArchiveDocClassIndeciesWithDomain(String sLogin, String sPassword, String sDomain, String sDocumentClassName);
	
	/**
	 * Here the WithDomain form is declared before the plain one; declaration order in the
	 * interface does not affect how the handler matches names.
	 */
	public int DeleteFileWithDomain(String sLogin, String sPassword, String sDomain, String sFileId);
	public int DeleteFile(String sLogin, String sPassword, String sFileId);

    
    public String DoesDocumentExistInDocClass(String sLogin, String sPassword, String sDocClassName, String[] aTemplateNames);
    public String DoesDocumentExistInDocClassWithDomain(String sLogin, String sPassword, String sDomain,
			String sDocClassName, String[] aTemplateNames);	
	
	public String GetVersionForFile(String sLogin, String sPassword, String sFileId);
	public String GetVersionForFileWithDomain(String sLogin, String sPassword, String sDomain, String sFileId);
	
	public String FindDocuments(String sLogin, String sPassword, String sDocClassName,
			String sTemplateName, String sPhrase, String[] aTemplateNames);
	public String FindDocumentsWithDomain(String sLogin, String sPassword, String sDomain,
			String sDocClassName, String sTemplateName, String sPhrase, String[] aTemplateNames);
	
	public boolean MoveDocumentBetweenDocClasses(String sLogin, String sPassword, String sFileId,
			String sSrcDocClassName, String sTargetDocClassName);
	public boolean MoveDocumentBetweenDocClassesWithDomain(String sLogin, String sPassword, String sDomain, String sFileId,
			String sSrcDocClassName, String sTargetDocClassName);

	/**
	 * Returns a PlusWorkflowDocument, whose equals method DocumentVersions relies on when
	 * comparing version lists.
	 */
	public PlusWorkflowDocument GetDocument(String sLogin, String sPassword, String sFileId);
	public PlusWorkflowDocument GetDocumentWithDomain(String sLogin, String sPassword, String sDomain, String sFileId);

	public DocumentVersions GetAllDocumentVersions(String sLogin, String sPassword, String sFileId);
	public DocumentVersions GetAllDocumentVersionsWithDomain(String sLogin, String sPassword, String sDomain, String sFileId);

	public boolean UpdateDocumentContent(String sLogin, String sPassword, String sFileId, byte[] bContent);
	public boolean UpdateDocumentContentWithDomain(String sLogin, String sPassword, String sDomain, String sFileId, byte[] bContent);

	/**
	 * Like the other operations, login and password lead, so the handler can read them before the
	 * content argument is processed.
	 */
	public int SaveAsNewVersion(String sLogin, String sPassword, String sOldFileId, String sNewFileName,
			String sNewVersionDescription, String sHashMapping, String sNewVersionNum,
			byte[] bContent);
	public int SaveAsNewVersionWithDomain(String sLogin, String sPassword, String sDomain,
			String sOldFileId, String sNewFileName, String sNewVersionDescription,
			String sHashMapping, String sNewVersionNum, byte[] bContent);
}
