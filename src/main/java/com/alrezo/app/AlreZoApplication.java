/*
 * Holds one lazily created Volley request queue for the whole process.
 */
package com.alrezo.app;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application object; it holds the one Volley queue that every screen and service uses.
 */
public class AlreZoApplication extends Application {

	private RequestQueue queue;

	/**
	 * Synchronized so that two first callers on different threads still share a single queue.
	 */
	public synchronized RequestQueue getQueue() {
		if (queue == null) {
			queue = Volley.newRequestQueue(this);
		}
		return queue;
	}
}
