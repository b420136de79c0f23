package com.talrarex.CUF.util.extension.historyTree;

/**
 * One column of a task tree or history grid: the data key it shows (dataIndex) and its header text.
 */
public class TreeColumn {

	private String dataIndex;

	private String header;

	public TreeColumn() {
	}

	public TreeColumn(String dataIndex, String header) {
		this.dataIndex = dataIndex;
		this.header = header;
	}

	public String getDataIndex() {
		return dataIndex;
	}

	public void setDataIndex(String dataIndex) {
		this.dataIndex = dataIndex;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
