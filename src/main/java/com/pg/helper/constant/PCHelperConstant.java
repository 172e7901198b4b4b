/*
 * Loads settings.properties once, when the class is first used, and serves string values by key.
 * Two helpers parse integer settings. A failed load throws ExceptionInInitializerError, so the
 * class cannot be used at all afterwards. The enums name event-hub action and status values; the
 * test looks for the START_BACKUP name in the stored action field.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings come from settings.properties on the class path; a system property of the same key
 * wins.
 */
public class PCHelperConstant {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/settings.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	public enum EVENTHUB_ACTION {
		START_BACKUP
	}

	public static String getSetting(String key) {
		return System.getProperty(key, SETTINGS.getProperty(key));
	}

	public static int getThreadLimit() {
		// Integer.parseInt throws NumberFormatException when the setting is missing or not a
		// number.
		return Integer.parseInt(getSetting("thread.limit"));
	}

	public static int getDelayInUploadInSec() {
		return Integer.parseInt(getSetting("delay.upload.sec"));
	}
}
