/*
 * Serves the MSService lookups with MongoTemplate queries and runs each user's drive and mail
 * backup passes. A pass gathers the policy's folder lists and either resumes from the delta link
 * saved under a per-drive or per-folder key or starts a fresh listing. It pages through Graph with
 * readPages, writes each chosen item with download and get under backupDir/cloudName/userName, and
 * then saves the new link. The deltaLinks and officeBackupPolicyLocal collections and the batch
 * records carry state between passes and callers. A single HttpClient serves all requests.
 */
package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.FindAndReplaceOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;

/**
 * MSService over MongoDB, with the delta passes over Microsoft Graph. One database holds one
 * cloud, so the cloudId arguments are not used.
 */
public class MSServiceImpl implements MSService {

	private static Logger logger = LoggerFactory.getLogger(MSServiceImpl.class);

	/** The policies as the last backup saw them, one per policy name. */
	private static final String OFFICE_BACKUP_POLICY_LOCAL = "officeBackupPolicyLocal";

	/**
	 * These deviceType values pick a user's OneDrive or mail device. findOne returns the first
	 * match if a user has several of one type.
	 */
	private static final String ONEDRIVE_DEVICE = "ONEDRIVE";

	private static final String MAIL_DEVICE = "EXCHANGE";

	/** The delta link of each drive and mail folder, for the next pass. */
	private static final String DELTA_LINKS = "deltaLinks";

	private final MongoTemplate mongoTemplate;

	private final String graphUrl;

	private final String backupDir;

	/**
	 * A default client shared by every pass. get releases each connection after reading the body,
	 * so the pool's connections are reused.
	 */
	private final HttpClient httpClient = HttpClients.createDefault();

	public MSServiceImpl(MongoTemplate mongoTemplate, String graphUrl, String backupDir) {
		this.mongoTemplate = mongoTemplate;
		this.graphUrl = graphUrl;
		this.backupDir = backupDir;
	}

	@Override
	public Cloud getCloud(int cloudId) {
		// Unlike the other lookups, this one filters by cloudId. It returns null when no cloud has
		// that id.
		return this.mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Cloud.class);
	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		Cloud cloud = getCloud(cloudId);
		// A missing cloud gives 0 rather than an exception.
		return cloud == null ? 0 : cloud.getThreadSize();
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId) {
		return this.mongoTemplate.findAll(OfficeBackupPolicy.class);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName) {
		// Only users whose officePolicyName equals the given name are returned. An unknown name
		// gives an empty list.
		return this.mongoTemplate.find(query(where("officePolicyName").is(policyName)), User.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName) {
		// Two lookups: the user by name, then the policy named on that user. The result is null
		// when either is missing.
		User user = this.mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
		if (user == null) {
			return null;
		}
		return this.mongoTemplate.findOne(byPolicyName(user.getOfficePolicyName()), OfficeBackupPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		// Reads the last-seen collection, not the live one, so it returns null until
		// saveOfficeBackupPolicy has stored that policy.
		return this.mongoTemplate.findOne(byPolicyName(policyName), OfficeBackupPolicy.class,
				OFFICE_BACKUP_POLICY_LOCAL);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
		// An upsert keyed by policyName: it inserts the first time and replaces the whole stored
		// document after that, so each name keeps a single last-seen copy.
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
		// ne(true) also matches records with no exclusion field. Together with the is(true) query
		// below, each record of the device and user lands in exactly one of the two lists.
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
		// The insert assigns the generated ObjectId to the object. The returned id is what
		// updateEventHubOdStatus later takes to mark the event done.
		return this.mongoTemplate.insert(eventHub).getId();
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		// Only odStatus changes. An id that matches nothing leaves the store as it was.
		this.mongoTemplate.updateFirst(query(where("_id").is(eventHubId)),
				Update.update("odStatus", EventHub.ODSTATUS.COMPLETED.toString()), EventHub.class);
	}

	/** The device's events that are not done: a finished backup no longer counts. */
	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		// ne also matches events with no odStatus yet.
		return this.mongoTemplate.find(query(where("actionToDeviceUUID").is(deviceUUID).and("odStatus")
				.ne(EventHub.ODSTATUS.COMPLETED.toString())), EventHub.class);
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName) {
		return this.mongoTemplate.find(byBatch(policyName, userName), ODBBackupBatch.class);
	}

	/**
	 * Backs up the files that changed since the last pass (all of them when the policy was
	 * modified) under the policy's OneDrive backup folders (none: the whole drive) and under none
	 * of its excluded folders. A batch record stands for the pass while it runs.
	 */
	@Override
	public void processDeltaChangesForUserDrive(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, boolean isPolicyModified, String eventHubId,
			long batchStartTime) {
		String userName = user.getUserName();
		ODBBackupBatch batch = new ODBBackupBatch();
		batch.setPolicyName(officeBackupPolicy.getPolicyName());
		batch.setUserName(userName);
		// The record is inserted before the try, so the finally below removes it however the pass
		// ends.
		this.mongoTemplate.insert(batch);
		try {
			// null lists become empty, and an empty backup list means every file in the drive
			// qualifies.
			List<String> backupFolders = folderPaths(officeBackupPolicy.getOdBackupFolders(),
					BackupFolders::getFolderPath);
			List<String> excludedFolders = folderPaths(officeBackupPolicy.getOdExcludedFolders(),
					ExcludedFolders::getFolderPath);
			String userUrl = this.graphUrl + "/users/" + userName;
			// Gives each user a single drive link, for example "drive:u".
			String deltaKey = "drive:" + userName;
			// A modified policy ignores the saved link and lists from root/delta, so every file
			// under the new folder set is fetched again. The same happens on the first pass, when
			// no link is stored.
			String url = isPolicyModified ? null : getDeltaLink(deltaKey);
			String deltaLink = readPages(url != null ? url : userUrl + "/drive/root/delta", item -> {
				// Only items with a file facet are written; folders and other entries are passed
				// over.
				if (item.get("file") == null) {
					return;
				}
				// For example, a parent path of "/drive/root:/Docs" and the name "a.txt" give
				// "/Docs/a.txt". At the drive root the part after "root:" is empty, which gives
				// "/a.txt".
				String path = StringUtils.substringAfter(item.get("parentReference", Document.class).getString("path"),
						"root:") + "/" + item.getString("name");
				// With the exclusion "/Private", the path "/Private/c.txt" is skipped. With backup
				// folders ["/Docs"], "/Docs/a.txt" is kept and "/Other/b.txt" is not.
				if ((backupFolders.isEmpty() || isUnder(path, backupFolders)) && !isUnder(path, excludedFolders)) {
					// The file lands at backupDir/cloudName/userName/drive/Docs/a.txt, replacing
					// any earlier copy.
					download(userUrl + "/drive/items/" + item.getString("id") + "/content",
							Paths.get(this.backupDir, cloud.getCloudName(), userName, "drive" + path));
				}
			});
			// A null link from a failed page keeps the previous link, so the next pass asks again
			// from there.
			saveDeltaLink(deltaKey, deltaLink);
		} finally {
			// Removes every batch record with this policy and user name.
			this.mongoTemplate.remove(byBatch(officeBackupPolicy.getPolicyName(), userName), ODBBackupBatch.class);
		}
		logger.debug("... drive delta pass done for user ... " + userName);
	}

	/**
	 * Backs up, as .eml files, the messages that changed since the last pass (all of them when the
	 * policy was modified or a full backup is asked for) in the mail folders the policy takes (no
	 * backup folders: all) and does not exclude.
	 */
	@Override
	public void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
			OfficeBackupPolicy officeBackupPolicyFromLocal, boolean isPolicyModified, boolean isFullBkp,
			String eventHubId, long batchStartTime) {
		String userName = user.getUserName();
		String userUrl = this.graphUrl + "/users/" + userName;
		List<String> backupFolders = folderPaths(officeBackupPolicy.getMailBackupFolders(),
				BackupFolders::getFolderPath);
		List<String> excludedFolders = folderPaths(officeBackupPolicy.getMailExcludedFolders(),
				ExcludedFolders::getFolderPath);
		// The folder list is collected before any folder is processed. Its final link is ignored,
		// and a page that fails ends the list with the folders read so far.
		List<Document> mailFolders = new ArrayList<>();
		readPages(userUrl + "/mailFolders", mailFolders::add);
		for (Document mailFolder : mailFolders) {
			String folderName = mailFolder.getString("displayName");
			// Folders are matched by display name. For example, backup ["Inbox"] keeps "Inbox" and
			// skips "Sent Items", and an excluded name is skipped even when it is also listed to
			// back up.
			if ((!backupFolders.isEmpty() && !backupFolders.contains(folderName))
					|| excludedFolders.contains(folderName)) {
				continue;
			}
			// Each folder has its own link keyed by folder id, for example "mail:u:<folder id>".
			String deltaKey = "mail:" + userName + ":" + mailFolder.getString("id");
			// Either flag forces a full listing of the folder's messages.
			String url = isPolicyModified || isFullBkp ? null : getDeltaLink(deltaKey);
			// The directory is named after the display name, so a renamed folder is written to a
			// new directory while keeping its delta link.
			Path folder = Paths.get(this.backupDir, cloud.getCloudName(), userName, "mail", folderName);
			// Each message is fetched raw through /$value and written as "<message id>.eml". A
			// message seen again overwrites its file.
			String deltaLink = readPages(
					url != null ? url : userUrl + "/mailFolders/" + mailFolder.getString("id") + "/messages/delta",
					message -> download(userUrl + "/messages/" + message.getString("id") + "/$value",
							folder.resolve(message.getString("id") + ".eml")));
			saveDeltaLink(deltaKey, deltaLink);
		}
		logger.debug("... mail delta pass done for user ... " + userName);
	}

	/**
	 * Hands each item of a Graph listing on, following its next links, and returns the final delta
	 * link, or null when a page could not be read.
	 */
	private String readPages(String url, Consumer<Document> itemConsumer) {
		while (url != null) {
			Document page;
			try {
				// The whole page is read into memory and parsed as JSON.
				page = Document.parse(new String(get(url), StandardCharsets.UTF_8));
			} catch (Exception e) {
				logger.error("... unable to read graph page ..." + url + " ... " + e.getMessage());
				return null;
			}
			// Items are handed on before the links are checked, so the items on the last page are
			// not lost.
			page.getList("value", Document.class).forEach(itemConsumer);
			// The page that carries a delta link is the last one, and its link is what the next
			// pass resumes from.
			if (page.getString("@odata.deltaLink") != null) {
				return page.getString("@odata.deltaLink");
			}
			// A page with neither link ends the loop with null, as happens for the plain
			// mailFolders listing.
			url = page.getString("@odata.nextLink");
		}
		return null;
	}

	private void download(String url, Path file) {
		try {
			// Missing parent directories are created first, so a nested path such as
			// drive/Docs/a.txt can be written.
			Files.createDirectories(file.getParent());
			// Files.write with no options creates or truncates, so a changed item replaces its
			// earlier copy.
			Files.write(file, get(url));
		} catch (Exception e) {
			logger.error("... unable to back up ..." + url + " ... " + e.getMessage());
		}
	}

	private byte[] get(String url) throws IOException {
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = this.httpClient.execute(httpGet);
			// Any status other than 200 is turned into an IOException, which readPages and
			// download treat as a failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("status " + response.getStatusLine().getStatusCode());
			}
			// The whole body is read before the finally releases the connection.
			return EntityUtils.toByteArray(response.getEntity());
		} finally {
			// Runs on success and on failure, so a failed request still frees its pooled
			// connection.
			httpGet.releaseConnection();
		}
	}

	private String getDeltaLink(String key) {
		// Each link is stored with its key as _id. No document means a fresh listing.
		Document deltaLink = this.mongoTemplate.findById(key, Document.class, DELTA_LINKS);
		return deltaLink == null ? null : deltaLink.getString("link");
	}

	/** A pass that could not finish keeps the last link, so the next pass asks again. */
	private void saveDeltaLink(String key, String link) {
		if (link != null) {
			// An upsert creates the document on the first successful pass and replaces only the
			// link after that.
			this.mongoTemplate.upsert(query(where("_id").is(key)), Update.update("link", link), DELTA_LINKS);
		}
	}

	private static <T> List<String> folderPaths(List<T> folders, Function<T, String> folderPath) {
		List<String> paths = new ArrayList<>();
		// A null list yields an empty one, so callers treat a null list the same as an empty one.
		if (folders != null) {
			folders.forEach(folder -> paths.add(folderPath.apply(folder)));
		}
		return paths;
	}

	/** True when the path is one of the folders or lies below one. */
	private static boolean isUnder(String path, List<String> folders) {
		// removeEnd lets "/Docs" and "/Docs/" match alike. "/Docs/a.txt" is under either, while
		// "/Docsx/a.txt" is not. An empty list matches nothing.
		return folders.stream().anyMatch(folder -> path.equals(folder)
				|| path.startsWith(StringUtils.removeEnd(folder, "/") + "/"));
	}

	private static Query byPolicyName(String policyName) {
		return query(where("policyName").is(policyName));
	}

	/** The batch records of one user's drive pass under a policy. */
	private static Query byBatch(String policyName, String userName) {
		return byPolicyName(policyName).addCriteria(where("userName").is(userName));
	}
}
