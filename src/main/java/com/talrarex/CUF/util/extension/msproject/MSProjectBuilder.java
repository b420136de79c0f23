/*
 * An abstract producer of project files from tasks, with a factory that picks the concrete builder
 * by type.
 */
package com.talrarex.CUF.util.extension.msproject;

import java.io.InputStream;
import java.util.List;

public abstract class MSProjectBuilder {

	public abstract InputStream buildProject(List<MSPTask> tasks)
		throws MSProjectException;

	public static MSProjectBuilder getInstance(MSProjectType type){
		if(type == MSProjectType.MPP){
			return new MPPBuilder();
		}
		
		// Any type other than MPP, including null, yields null.
		return null;
	}
	
	
}
