package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

/**
 * Interface for characteristic helpers that handle firmware upgrades.
 */
public interface FCP_Helper {

	/**
	 * Call this when the device is connected.
	 */
	public void onDeviceConnected();

	/**
	 * Call this when the device is no longer connected.
	 */
	public void onDeviceNotConnected();

	/**
	 * Call this to let this helper process the packet.
	 */
	public void processPacket(final Packet packet);

	/**
	 * Observer notified of firmware upgrade events.
	 */
	public static interface Observer extends ControlPointHelper.Observer {
		/**
		 * Called when firmware update is required using this connection.
		 */
		public void onFirmwareUpdateRequired(String deviceVersion, String targetVersion);

		/**
		 * Called to interupt the firmware upgrade.
		 */
		public void interupt();
	}

	/**
	 * Posts firmware upgrade progress and failures to a single listener on the given handler. Each
	 * callback passes the handle back unchanged.
	 */
	public static class Notifier {

		private final Handler handler;

		/**
		 * -1 means no progress has been reported yet.
		 */
		private volatile int downloadProgress = -1;
		private volatile int flashProgress = -1;

		private final FirmwareUpgrade.Listener listener;
		private final Object handle;

		/**
		 * Construct a Notifier to notify to listeners. All callbacks will be posted using handler.
		 */
		public Notifier(Handler handler, FirmwareUpgrade.Listener listener, Object handle) {
			this.handler = handler;
			this.listener = listener;
			this.handle = handle;
		}

		public int getDownloadProgress() {
			return downloadProgress;
		}

		public int getFlashProgress() {
			return flashProgress;
		}

		public Object getHandle() {
			return handle;
		}

		public FirmwareUpgrade.Listener getListener() {
			return listener;
		}

		public void notifyFirmwareDownloadProgressChanged(final Integer progressPercent, final boolean complete) {
			// A callback is posted only when the percent changes or complete is set. Repeated
			// equal values are not delivered, but a completion always is. progressPercent is
			// unboxed here, so it must not be null.
			if (downloadProgress != progressPercent || complete) {
				downloadProgress = progressPercent;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Reads the field when the runnable runs, so a newer value set before then
						// is the one delivered.
						listener.onFirmwareDownloadProgressChanged(handle, downloadProgress, complete);
					}
				});
			}
		}

		public void notifyFirmwareFlashProgressChanged(final int progressPercent, final boolean complete) {
			if (flashProgress != progressPercent || complete) {
				flashProgress = progressPercent;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFirmwareFlashProgressChanged(handle, flashProgress, complete);
					}
				});
			}
		}

		public void notifyFirmwareUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFirmwareUpgradeFailed(handle, error);
				}
			});
		}
	}

	public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion, FirmwareUpgrade.Listener listener,
			Object handle);

	public boolean isFirmwareUpgradeInProgress();

	public void cancelFirmwareUpgrade();

	public int getFirmwareDownloadProgess();

	public int getFirmwareFlashProgess();

	public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();
}
