/*
 * Adds one typed entity, set after construction, to a RestResult; the one-argument constructor
 * passes a null error message.
 */
package com.valdador.pwfl.web.support.ajax;

public class EntityRestResult<T> extends RestResult{
	private T entity;
	
	public EntityRestResult(){
	}
	public EntityRestResult(boolean success){
		super(success, null);
	}
	public EntityRestResult(boolean success, String errorMsg){
		super(success, errorMsg);
	}
	public void setEntity(T entity){
		this.entity = entity;
	}
	public T getEntity(){
		return this.entity;
	}
}
