/*
 * A backup policy with separate OneDrive and mail settings: schedules, folders to back up, folders
 * to exclude and, for mail, privacy gateways. MSServiceImpl keeps a live copy and a last-seen copy
 * in separate collections and finds both by policyName.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class OfficeBackupPolicy {

	private String policyName;

	private long lastModifiedTimestamp;

	private List<Schedule> odSchedules;

	private List<Schedule> mailSchedules;

	/**
	 * Drive entries are matched as path prefixes, so "/Docs" also takes "/Docs/a.txt". A null or
	 * empty list means the whole drive.
	 */
	private List<BackupFolders> odBackupFolders;

	/**
	 * Exclusions win over backup folders, so an item under both is skipped.
	 */
	private List<ExcludedFolders> odExcludedFolders;

	/**
	 * Mail entries are compared exactly with folder display names, not paths. A null or empty list
	 * takes every folder.
	 */
	private List<BackupFolders> mailBackupFolders;

	private List<ExcludedFolders> mailExcludedFolders;

	/**
	 * The test data gives each entry a localhost address with a port.
	 */
	private List<PrivacyGateway> mailPrivacyGateways;

	public String getPolicyName() {
		return this.policyName;
	}

	public long getLastModifiedTimestamp() {
		return this.lastModifiedTimestamp;
	}

	public List<Schedule> getOdSchedules() {
		return this.odSchedules;
	}

	public List<Schedule> getMailSchedules() {
		return this.mailSchedules;
	}

	public List<BackupFolders> getOdBackupFolders() {
		return this.odBackupFolders;
	}

	public void setOdBackupFolders(List<BackupFolders> odBackupFolders) {
		this.odBackupFolders = odBackupFolders;
	}

	public List<ExcludedFolders> getOdExcludedFolders() {
		return this.odExcludedFolders;
	}

	public void setOdExcludedFolders(List<ExcludedFolders> odExcludedFolders) {
		this.odExcludedFolders = odExcludedFolders;
	}

	public List<BackupFolders> getMailBackupFolders() {
		return this.mailBackupFolders;
	}

	public void setMailBackupFolders(List<BackupFolders> mailBackupFolders) {
		this.mailBackupFolders = mailBackupFolders;
	}

	public List<ExcludedFolders> getMailExcludedFolders() {
		return this.mailExcludedFolders;
	}

	public void setMailExcludedFolders(List<ExcludedFolders> mailExcludedFolders) {
		this.mailExcludedFolders = mailExcludedFolders;
	}

	public List<PrivacyGateway> getMailPrivacyGateways() {
		return this.mailPrivacyGateways;
	}
}
