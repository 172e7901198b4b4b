package com.parablu.pcbd.domain;

public class UserDefinedFolders {

	private String id;

	private String deviceUUID;

	private String userName;

	private String folderPath;

	/** true for a folder the user excludes, false for one the user adds. */
	private boolean exclusion;

	public String getId() {
		return this.id;
	}

	public String getFolderPath() {
		return this.folderPath;
	}
}
