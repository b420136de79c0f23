/*
 * Holds one entry of a document-class permission listing. The entry is either a user or group with
 * a right level and flag strings, or only a protector name. The flag getters for addDocument,
 * isGroup, conditionalRights and printingRights do not return the stored text; they return an HTML
 * image tag, and the yes image appears only when the value is exactly "true". getRightLevel
 * translates known level names through the I18N in oMessage, which DocClassProtectorUtils replaces
 * with one built from the current request.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18N;

public class DocClassProtection
{

    /**
     * This default translator is used only until setoMessage swaps in another one.
     */
    private I18N oMessage = new I18N();

    private String docclassId;
    private String userName;
    private String isGroup;
    private String rightLevel;
    private String addDocument;
    private String conditionalRights;
    private String printingRights;
    
    /**
     * Filled by the one-argument constructor or by setProtector. In that case the user-related
     * fields stay null.
     */
    private String protector;

    public DocClassProtection(String userName, String rightLevel, String addDocument)
    {
	this.userName = userName;
	this.rightLevel = rightLevel;
	this.addDocument = addDocument;
    }

    public DocClassProtection(String protector)
    {
	this.protector = protector;
    }
    
    public String getAddDocument()
    {
	// compareTo is case-sensitive, so "TRUE", null or any other text gives the no image.
	if((addDocument!=null) && (addDocument.compareTo("true")==0))
	{
	    return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
	}
	else
	    return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setAddDocument(String addDocument)
    {
	this.addDocument = addDocument;
    }

    public String getRightLevel()
    {
	// For example, "modify" returns what oMessage gives for "Modyfikacja". Values such as
	// "release" or "printing" fall through and are returned untranslated, and null returns null.
	if((rightLevel!=null) && (rightLevel.compareTo("read")==0))
	{
	    return oMessage.getString("Odczyt");
	}
	else if((rightLevel!=null) && (rightLevel.compareTo("modify")==0))
	{
	    return oMessage.getString("Modyfikacja");
	}
	else if((rightLevel!=null) && (rightLevel.compareTo("delete")==0))
	{
	    return oMessage.getString("Usuwanie");
	}

	return rightLevel;
    }

    public void setRightLevel(String rightLevel)
    {
	this.rightLevel = rightLevel;
    }

    public String getUserName()
    {
	return userName;
    }

    public void setUserName(String userName)
    {
	this.userName = userName;
    }
    
    /**
     * Returns the raw stored flag, for code that needs the value rather than the image tag from
     * getIsGroup.
     */
    public String getIsGroupVar()
    {
	return this.isGroup;
    }

    public String getIsGroup()
    {

	if((isGroup!=null) && (isGroup.compareTo("true")==0))
	{
	    return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
	}
	else
	    return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setIsGroup(String isGroup)
    {
	this.isGroup = isGroup;
    }

    public String getDocclassId()
    {
	return docclassId;
    }

    public void setDocclassId(String docclassId)
    {
	this.docclassId = docclassId;
    }

    public String getConditionalRights()
    {
	if((conditionalRights != null) && (conditionalRights.compareTo("true") == 0))
	{
	    return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
	}
	else
	    return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";

    }

    public void setConditionalRights(String conditionalRights)
    {
	this.conditionalRights = conditionalRights;
    }

    public String getPrintingRights() {
        // Uses equals instead of compareTo but follows the same rule: only exactly "true" gives
        // the yes image.
        if((printingRights!= null) && printingRights.equals("true")) {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        } else {
            return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
        }
    }

    public void setPrintingRights(String printingRights) {
        this.printingRights = printingRights;
    }

    public I18N getoMessage() {
        return oMessage;
    }
    
    public void setoMessage(I18N oMessage) {
        this.oMessage = oMessage;
    }

    public String getProtector() {
        return protector;
    }

    public void setProtector(String protector) {
        this.protector = protector;
    }

}
