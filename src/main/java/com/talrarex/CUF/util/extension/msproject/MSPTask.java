package com.talrarex.CUF.util.extension.msproject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One task of an MS Project plan: its name, the resource that does it, its dates, how much of it
 * is done (percent) and its subtasks.
 */
public class MSPTask {

	private String name;

	private String resourceName;

	private Date startDate;

	private Date endDate;

	private int percentageComplete;

	private List<MSPTask> children = new ArrayList<MSPTask>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getPercentageComplete() {
		return percentageComplete;
	}

	public void setPercentageComplete(int percentageComplete) {
		this.percentageComplete = percentageComplete;
	}

	public List<MSPTask> getChildren() {
		return children;
	}

	public void setChildren(List<MSPTask> children) {
		this.children = children;
	}
}
