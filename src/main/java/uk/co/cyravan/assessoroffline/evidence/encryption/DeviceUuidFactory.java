package uk.co.cyravan.assessoroffline.evidence.encryption;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random UUID per installation. It keys the encrypted database and the evidence files, so it
 * is made once and kept in its own preferences file, which logging out (it clears the default
 * preferences) does not touch.
 */
public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";

	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
				String id = prefs.getString(PREFS_DEVICE_ID, null);
				if (id == null) {
					id = UUID.randomUUID().toString();
					prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
				}
				uuid = UUID.fromString(id);
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
