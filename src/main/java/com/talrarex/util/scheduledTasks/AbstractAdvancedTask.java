/*
 * Base for invoked task classes whose getProgress() AbstractTask reports; null by default.
 */
package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

public abstract class AbstractAdvancedTask {
	protected static final Logger taskLog = Logger.getLogger("ScheduledTask");
	
	public Double getProgress() {
		return null;
	}
}
