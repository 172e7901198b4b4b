/*
 * A single folder path in a policy's exclusion list. MSServiceImpl skips matching drive or mail
 * items.
 */
package com.parablu.pcbd.domain;

public class ExcludedFolders {

	private String id;

	private String folderPath;

	public void setId(String id) {
		this.id = id;
	}

	public String getFolderPath() {
		return this.folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
