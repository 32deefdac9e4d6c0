// Stand-in for Google Play services' location LocationListener (Play services can't be had here):
// the callback that LocationClient's stand-in hands each fix to.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
