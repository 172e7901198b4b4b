/*
 * The store and backup operations the scheduled jobs call. Lookups cover clouds, policies, users,
 * devices, user-defined folders, restore and overview records, and event-hub entries. A live
 * policy can be saved as a last-seen copy and read back later. The two delta methods back up a
 * user's drive or mail, and getCurrentBatch shows whether a drive pass is under way.
 */
package com.pg.service;

import java.util.List;

import org.bson.types.ObjectId;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;

public interface MSService {

	Cloud getCloud(int cloudId);

	/**
	 * The implementation returns 0 when no cloud record exists.
	 */
	long getThreadSize(int cloudId, String cloudName);

	List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId);

	List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName);

	OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName);

	/**
	 * The copy stored by saveOfficeBackupPolicy, kept apart from the live policy. It is null until
	 * the first save under that name.
	 */
	OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

	void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy);

	Device getODDeviceForUserName(int cloudId, String userName);

	Device getMailDeviceForUserName(int cloudId, String userName);

	RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID);

	List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName);

	List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName);

	DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID);

	ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

	void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);

	List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	/**
	 * Non-empty while a drive pass for that policy and user runs. The pass inserts the record at
	 * its start and removes it at its end.
	 */
	List<ODBBackupBatch> getCurrentBatch(String policyName, String userName);

	/**
	 * When isPolicyModified is true, the saved delta link is ignored and the whole drive is listed
	 * again.
	 */
	void processDeltaChangesForUserDrive(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, boolean isPolicyModified, String eventHubId,
			long batchStartTime);

	/**
	 * isFullBkp forces the same full listing for mail that isPolicyModified does.
	 */
	void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, boolean isPolicyModified, boolean isFullBkp,
			String eventHubId, long batchStartTime);
}
