package com.alrezo;

import android.app.Activity;

import org.androidannotations.annotations.EActivity;

/*
 * TEMPORARY. Empty stand-ins, only so that the home screen and the push service compile, for the
 * screens they open that other issues bring: Horses (7), Connections (9), Sessions (10), and the
 * heart-rate pairing screen that new-session step 1 opens (6). Each issue deletes its lines here
 * when it adds or brings in the real class (a duplicate class error says when).
 */

@EActivity
class ConnectionsActivity extends Activity {
}

class PairHRMonitorActivity extends Activity {
}
