// Stand-in for Google Play services' cloud messaging client, which is not served: only the
// members the app calls. Nothing goes over the network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * The registration id is derived from the app's package and the sender ids, so the same app
	 * and senders always get the same id.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		String key = context.getPackageName() + ":" + Arrays.toString(senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}

	/**
	 * The type a push intent carries in its "message_type" extra; a plain message has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
