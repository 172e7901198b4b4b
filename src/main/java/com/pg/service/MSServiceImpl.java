package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.FindAndReplaceOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;

/**
 * MSService over MongoDB. One database holds one cloud, so the cloudId arguments are not used.
 */
public class MSServiceImpl implements MSService {

	private static Logger logger = LoggerFactory.getLogger(MSServiceImpl.class);

	/** The policies as the last backup saw them, one per policy name. */
	private static final String OFFICE_BACKUP_POLICY_LOCAL = "officeBackupPolicyLocal";

	private static final String ONEDRIVE_DEVICE = "ONEDRIVE";

	private static final String MAIL_DEVICE = "EXCHANGE";

	private final MongoTemplate mongoTemplate;

	public MSServiceImpl(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Cloud getCloud(int cloudId) {
		return this.mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Cloud.class);
	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		Cloud cloud = getCloud(cloudId);
		return cloud == null ? 0 : cloud.getThreadSize();
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId) {
		return this.mongoTemplate.findAll(OfficeBackupPolicy.class);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName) {
		return this.mongoTemplate.find(query(where("officePolicyName").is(policyName)), User.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName) {
		User user = this.mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
		if (user == null) {
			return null;
		}
		return this.mongoTemplate.findOne(byPolicyName(user.getOfficePolicyName()), OfficeBackupPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return this.mongoTemplate.findOne(byPolicyName(policyName), OfficeBackupPolicy.class,
				OFFICE_BACKUP_POLICY_LOCAL);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
		this.mongoTemplate.findAndReplace(byPolicyName(officeBackupPolicy.getPolicyName()), officeBackupPolicy,
				FindAndReplaceOptions.options().upsert(), OFFICE_BACKUP_POLICY_LOCAL);
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {
		return this.mongoTemplate.findOne(query(where("userName").is(userName).and("deviceType").is(ONEDRIVE_DEVICE)),
				Device.class);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudId, String userName) {
		return this.mongoTemplate.findOne(query(where("userName").is(userName).and("deviceType").is(MAIL_DEVICE)),
				Device.class);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		return this.mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), RestoreEvents.class);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID,
			String userName) {
		return this.mongoTemplate.find(
				query(where("deviceUUID").is(deviceUUID).and("userName").is(userName).and("exclusion").ne(true)),
				UserDefinedFolders.class);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID,
			String userName) {
		return this.mongoTemplate.find(
				query(where("deviceUUID").is(deviceUUID).and("userName").is(userName).and("exclusion").is(true)),
				UserDefinedFolders.class);
	}

	@Override
	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID) {
		return this.mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), DeviceBackupOverView.class);
	}

	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		return this.mongoTemplate.insert(eventHub).getId();
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		this.mongoTemplate.updateFirst(query(where("_id").is(eventHubId)),
				Update.update("odStatus", EventHub.ODSTATUS.COMPLETED.toString()), EventHub.class);
	}

	/** The device's events that are not done: a finished backup no longer counts. */
	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return this.mongoTemplate.find(query(where("actionToDeviceUUID").is(deviceUUID).and("odStatus")
				.ne(EventHub.ODSTATUS.COMPLETED.toString())), EventHub.class);
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName) {
		return this.mongoTemplate.find(byPolicyName(policyName).addCriteria(where("userName").is(userName)),
				ODBBackupBatch.class);
	}

	@Override
	public void processDeltaChangesForUserDrive(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, boolean isPolicyModified, String eventHubId,
			long batchStartTime) {
		logger.debug("... drive delta pass for user ... " + user.getUserName());
	}

	@Override
	public void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, boolean isPolicyModified, boolean isFullBkp,
			String eventHubId, long batchStartTime) {
		logger.debug("... mail delta pass for user ... " + user.getUserName());
	}

	private static Query byPolicyName(String policyName) {
		return query(where("policyName").is(policyName));
	}
}
