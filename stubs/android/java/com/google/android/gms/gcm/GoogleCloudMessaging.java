// Stand-in for Google Play services GCM (not served by any registry here): the called members
// only. register issues a new id; the message type is the intent's "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging s_instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (s_instance == null)
			s_instance = new GoogleCloudMessaging();
		return s_instance;
	}

	public String register(String... senderIds) throws IOException {
		// Random id, senderIds ignored; the real call registers with GCM over the network.
		return UUID.randomUUID().toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
