package com.alrezo.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class BlueToothUtils {

	// test if API level supports Bluetooth LE
	public static boolean isApiSupportingBTLE() {
		
	    // Bluetooth LE APIs start at JELLY_BEAN_MR2 (API 18); any lower level reports false.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        return true;
	    }
	    else {
	        return false;
	    }
	    
	}
	
	// check if adapter is enabled
	// if necessary: ask user to enable bt
	public static void promptBluetooth(Context context){
		
		// Null here means the device has no Bluetooth, and then nothing is shown.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// test for devices w/o bt
		boolean hasBT = (mBluetoothAdapter != null);
		// on devices w/ bt: test if it is turned on
		if(hasBT){
			if(!mBluetoothAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    // This only asks the user; their answer is not observed here.
			    context.startActivity(enableBtIntent);
			}
		}
		
		return;
		
	}
	
}
