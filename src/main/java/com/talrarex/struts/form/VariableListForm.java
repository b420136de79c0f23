package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for one variable in a list: its name, type, subtype, value, operator, show setting
 * and ID.
 */
public class VariableListForm extends ActionForm
{
    /**
     * The fields are public, so code can set them directly without going through the accessors.
     */
    public String VarValue;
    public String VarName;
    public String VarType;
    public String VarSubType;
    public String VarOperator;
    public String VarShow;
    public String VarID;
    
    /**
     * Primitive, so it is false until setLocal is called.
     */
    private boolean local;
    
    /**
     * There is no validate override and reset is empty, so nothing is checked and values persist
     * on a reused instance.
     */
    public void reset( ActionMapping mapping, HttpServletRequest request ) {}

    public String getVarValue()
    {
        return VarValue;
    }

    public void setVarValue( String aVarValue )
    {
        VarValue = aVarValue;
    }

    public String getVarName()
    {
        return VarName;
    }

    public void setVarName( String aVarName )
    {
        VarName = aVarName;
    }

    public String getVarType()
    {
        return VarType;
    }
    
    public void setVarType( String aVarType )
    {
        VarType = aVarType;
    }

	/**
	 * @return the varOperator
	 */
	public String getVarOperator() {
		return VarOperator;
	}

	/**
	 * @param varOperator the varOperator to set
	 */
	public void setVarOperator(String varOperator) {
		VarOperator = varOperator;
	}

	/**
	 * @return the varSubType
	 */
	public String getVarSubType() {
		return VarSubType;
	}

	/**
	 * @param varSubType the varSubType to set
	 */
	public void setVarSubType(String varSubType) {
		VarSubType = varSubType;
	}

	/**
	 * @return the varID
	 */
	public String getVarID() {
		return VarID;
	}

	/**
	 * @param varID the varID to set
	 */
	public void setVarID(String varID) {
		VarID = varID;
	}

	/**
	 * @return the varShow
	 */
	public String getVarShow() {
		return VarShow;
	}

	/**
	 * @param varShow the varShow to set
	 */
	public void setVarShow(String varShow) {
		VarShow = varShow;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal( boolean aLocal ) {
		this.local = aLocal;
	}
}
