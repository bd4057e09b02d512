/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain service. Google's
 * servers are not rebuilt, so it receives only the messages and tokens a test hands it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
