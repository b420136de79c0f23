/*
 * Holds an array of DocumentVersionInfo entries behind a getter and setter; it stays null until
 * set.
 */
package com.talrarex.database.files;

public class DocumentVersions
{
    private DocumentVersionInfo[] versions = null;
    
    public DocumentVersionInfo[] getVersions()
    {
        return versions;                    
    }
    public void setVersions(DocumentVersionInfo[] in)
    {
        versions = in;
    }
    
}
