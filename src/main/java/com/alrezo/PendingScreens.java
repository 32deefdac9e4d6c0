package com.alrezo;

import android.app.Activity;

import org.androidannotations.annotations.EActivity;

/*
 * TEMPORARY. Empty stand-ins, only so that the home screen and the push service compile, for the
 * screens they open that other issues bring: the new-session screens (issue 11), Horses (7),
 * Sessions (10), Active sessions and
 * ExtendedActiveSessionActivity (12). Each issue deletes its lines here when it adds
 * or brings in the real class (a duplicate class error says when).
 */

class NewSessionStep1Activity extends Activity {
}

class NewSessionActivity extends Activity {
}

class ActiveSessionsActivity extends Activity {
}

@EActivity
class ExtendedActiveSessionActivity extends Activity {
}
