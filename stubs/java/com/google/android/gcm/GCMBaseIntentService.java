/*
 * Stand-in for the push library's base service, which no registry serves: it hands a
 * registration intent to onRegistered, onUnregistered or onError and a message intent to
 * onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * The sender ids are dropped here, unlike the library, whose constructor keeps them for its
	 * registration handling.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else {
				onRegistered(context, intent.getStringExtra("registration_id"));
			}
		} else if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
