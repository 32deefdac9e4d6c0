package com.alrezo;

import android.app.Activity;

/*
 * TEMPORARY. An empty stand-in, only so that new-session step 1 compiles, for the screen it opens
 * that another issue brings: the heart-rate pairing screen (issue 6). That issue deletes it here
 * when it brings in the real class (a duplicate class error says when).
 */

class PairHRMonitorActivity extends Activity {
}
