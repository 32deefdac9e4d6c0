/*
 * Drives a display device through two characteristics: the DCP one carries get and set commands
 * for backlight, colour inversion, date, display options, page index and sleep-on-disconnect, and
 * the DTCP one carries configuration loading and element updates. Device responses all enter
 * through processPacket, which mirrors reported values into the shared RflktState under its lock
 * and advances any configuration transfer. A load is a chain of steps: startLoadConfig sends the
 * config hash in chunks, a rejected hash triggers an init request, each device acknowledgment
 * sends the next data packet, and an end packet with a CRC closes the load. Element changes are
 * gathered between beginUpdates and endUpdates and then drained by a poller, one packet per poll.
 * Listeners get a snapshot of the listener set through a handler post, outside the lock.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplayUpdateItem;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet.DTCP_OpCode;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.util.threading.Poller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every field of state is read and written only while holding the state monitor. The notify
 * methods enter that monitor again from inside processPacket, which Java allows for the same
 * thread, and run the listener callbacks outside it.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

	private static final Logger log = new Logger(RFLKT_Helper.class);

	/**
	 * Progress of one configuration load: offsets into the config and hash arrays, the next
	 * sequence number and a running count of written bytes. It exists only while a load is
	 * running, and isLoading tests it for null.
	 */
	private static class ConfigTransfer {

		/**
		 * Index of the next config byte to send; once it reaches configBytes.length,
		 * encodeDataPacket switches to the end packet.
		 */
		public int sentOffset = 0;

		/**
		 * Index of the next hash byte. sendHashCheckPacket advances it by 16 per chunk, and
		 * resetOffsets returns it to 0 so the data packets resend the hash from the start.
		 */
		public int hashOffset = 0;

		/**
		 * Written as a single byte, so after 255 it wraps to 0 on the wire.
		 */
		public int sequenceNumber = 0;

		/**
		 * Counts every byte put into a data packet, including the opcode and sequence bytes, so it
		 * can grow past totalLength.
		 */
		public int bytesSent = 0;

		final byte[] configBytes;

		final byte[] hashBytes;

		final int totalLength;

		public ConfigTransfer(byte[] configBytes, byte[] hashBytes) {
			this.configBytes = configBytes;
			this.hashBytes = hashBytes;
			this.totalLength = configBytes.length + hashBytes.length;
		}

		/**
		 * Example: 100 config bytes and 20 hash bytes give a totalLength of 120, and 60 bytes sent
		 * give 60 * 100 / 120 = 50. Because bytesSent includes two header bytes per packet, the
		 * raw value can exceed 100, so it is capped.
		 */
		public int getProgressPercent() {
			int progress = bytesSent * 100 / totalLength;
			return Math.min(100, progress);
		}

	}

	/**
	 * Mirror of the device's reported values plus the bookkeeping for loads and element updates.
	 * The helper's single instance also serves as its lock.
	 */
	private static class RflktState {
		final Set<Listener> listeners = new HashSet<Listener>();

		boolean sleepOnDisconnect;

		/**
		 * Null until a ConfigVersions response arrives; startLoadConfig then uses the highest
		 * entry.
		 */
		int[] configVersions;

		/**
		 * Stays at -1 until the device reports a page. updatePendingElements prefers queued
		 * updates for this page.
		 */
		int pageIndex = -1;

		/**
		 * Updates committed by endUpdates that are waiting for the poller to send them.
		 */
		final List<DisplayUpdateItem> pendingUpdates = new ArrayList<DisplayUpdateItem>();

		/**
		 * Buttons last reported as pressed, so a DisplayState packet notifies only on a change.
		 */
		final Set<DisplayButtonPosition> pressedButtons = new HashSet<DisplayButtonPosition>();

		//
		// DCP
		//

		int backlightPercent;

		boolean colorInverted;

		Calendar date;

		DisplayDateFormat dateFormat;

		DisplayTimeFormat timeFormat;

		DisplayDayOfWeek startDayOfWeek;

		DisplayWatchFaceStyle watchfaceStyle;

		/**
		 * Set by startLoadConfig and cleared by deleteConfig. beginUpdates and the element setters
		 * require it.
		 */
		DisplayConfiguration displayConfiguration;

		ConfigTransfer loadHelper;

		/**
		 * Non-null only between beginUpdates and endUpdates; the element setters add to it.
		 */
		List<DisplayUpdateItem> batchUpdates;

		/**
		 * Outcome of the last finished load, set by notifyLoadComplete even when no listener is
		 * registered.
		 */
		LoadConfigResult lastLoadResult = null;

	}

	private final RflktState state = new RflktState();

	private final BTLECharacteristic dcpCharacteristic;

	private final BTLECharacteristic dtcpCharacteristic;

	/**
	 * Each poll sends at most one element-update packet, and the poller stops once nothing is
	 * pending.
	 */
	private final Poller poller = new Poller(200) {
		@Override
		protected void onPoll() {
			log.v("onPoll");
			// Called outside the lock: updatePendingElements takes the lock itself, and its write
			// happens after the lock is released.
			final boolean hasMoreElements = updatePendingElements();
			synchronized (state) {
				// Checked again under the lock that endUpdates queues under, so a batch queued
				// since is not left waiting on a stopped poller.
				if (!hasMoreElements && state.pendingUpdates.isEmpty()) {
					log.d("onPoll no more element updates. Stop polling");
					poller.stop();
				}
			}
		}
	};

	/**
	 * dcpCharacteristic also goes to the base class, while dtcpCharacteristic carries the
	 * configuration transfer and element updates.
	 */
	public RFLKT_Helper(Observer observer, BTLECharacteristic dcpCharacteristic, BTLECharacteristic dtcpCharacteristic) {
		super(observer, dcpCharacteristic);

		this.dcpCharacteristic = dcpCharacteristic;
		this.dtcpCharacteristic = dtcpCharacteristic;

		registerCapability(Capability.CapabilityType.Rflkt);
	}

	@Override
	public void addListener(Listener listener) {
		synchronized (state) {
			state.listeners.add(listener);
		}
	}

	/**
	 * Opens a batch, or keeps the one already open, so a second beginUpdates before endUpdates
	 * does not drop queued items. The configuration check fails before any item can be queued.
	 */
	@Override
	public void beginUpdates() {
		log.v("beginUpdates");

		if (getDisplayConfiguration() == null) {
			throw new IllegalStateException("Must call loadConfig() before beginUpdates()");
		}

		synchronized (state) {
			if (state.batchUpdates == null) {
				state.batchUpdates = new ArrayList<DisplayUpdateItem>();
			}
		}
	}

	/**
	 * Moves the batch into pendingUpdates, skipping items already pending (compared with equals),
	 * and then closes the batch. Example: a batch {A, B} with A already pending queues only B, and
	 * starts the poller if it is idle. Called with no open batch, it only logs.
	 */
	@Override
	public void endUpdates() {
		log.v("endUpdates");

		boolean anyToSend = false;

		synchronized (state) {
			if (state.batchUpdates != null) {
				for (DisplayUpdateItem item : state.batchUpdates) {
					if (!state.pendingUpdates.contains(item)) {
						state.pendingUpdates.add(item);
						anyToSend = true;
					}
				}
				state.batchUpdates = null;
			} else {
				log.e("endUpdates mMustLock.batchUpdates is null");
			}

			// Polling starts only when something new was queued. A running poller picks it up on a
			// later poll; it stops only under this lock, after finding the queue empty.
			if (anyToSend && !poller.isPolling()) {
				poller.start(true);
			}
		}
	}

	@Override
	public int getBacklightPercent() {
		synchronized (state) {
			return state.backlightPercent;
		}
	}

	public DisplayConfiguration getConfiguration() {
		synchronized (state) {
			return state.displayConfiguration;
		}
	}

	/**
	 * Returns a copy so callers cannot change the stored array. Before the first ConfigVersions
	 * response, configVersions is null and reading its length throws NullPointerException.
	 */
	@Override
	public int[] getConfigVersions() {
		synchronized (state) {
			return Arrays.copyOf(state.configVersions, state.configVersions.length);
		}
	}

	@Override
	public Calendar getDate() {
		synchronized (state) {
			return state.date;
		}
	}

	@Override
	public DisplayDateFormat getDateFormat() {
		synchronized (state) {
			return state.dateFormat;
		}
	}

	@Override
	public DisplayConfiguration getDisplayConfiguration() {
		synchronized (state) {
			return state.displayConfiguration;
		}
	}

	/**
	 * -1 means no load is running; otherwise the value is 0 to 100, taken from ConfigTransfer.
	 */
	@Override
	public int getLoadProgressPercent() {
		synchronized (state) {
			if (state.loadHelper != null) {
				return state.loadHelper.getProgressPercent();
			} else {
				return -1;
			}
		}
	}

	/**
	 * Null until a configuration is loaded. The page lookup uses the last index the device
	 * reported.
	 */
	@Override
	public DisplayPage getPage() {
		synchronized (state) {
			return state.displayConfiguration != null ? //
					state.displayConfiguration.getPage(state.pageIndex) : null;
		}
	}

	@Override
	public int getPageIndex() {
		synchronized (state) {
			return state.pageIndex;
		}
	}

	@Override
	public DisplayDayOfWeek getStartDayOfWeek() {
		synchronized (state) {
			return state.startDayOfWeek;
		}
	}

	@Override
	public DisplayTimeFormat getTimeFormat() {
		synchronized (state) {
			return state.timeFormat;
		}
	}

	@Override
	public DisplayWatchFaceStyle getWatchfaceStyle() {
		synchronized (state) {
			return state.watchfaceStyle;
		}
	}

	@Override
	public boolean isButtonPressed(DisplayButtonPosition buttonPosition) {
		synchronized (state) {
			return state.pressedButtons.contains(buttonPosition);
		}
	}

	@Override
	public boolean isColorInverted() {
		synchronized (state) {
			return state.colorInverted;
		}
	}

	@Override
	public boolean isLoading() {
		synchronized (state) {
			return state.loadHelper != null;
		}
	}

	@Override
	public boolean isSleepOnDisconnect() {
		synchronized (state) {
			return state.sleepOnDisconnect;
		}
	}

	/**
	 * A null config deletes the stored one on the device; any other config starts a load. The
	 * returned value only tells whether the load started; the outcome arrives later through
	 * onLoadComplete or onLoadFailed and through getLastLoadConfigResult.
	 */
	@Override
	public LoadConfigResult loadConfig(DisplayConfiguration config) {
		log.d("loadConfig");
		if (config != null) {
			return startLoadConfig(config);
		} else {
			return deleteConfig();
		}
	}

	/**
	 * Config versions are requested on every connect, so that startLoadConfig can choose the
	 * binary format the device supports.
	 */
	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();
		sendGetConfigVersions();
	}

	/**
	 * Works in two passes. Display-command responses update state and notify while holding the
	 * lock. Transfer responses are handled after the lock is released, because their handlers take
	 * it themselves before writing the next command. The case sets of the two switches do not
	 * overlap.
	 */
	@Override
	public void processPacket(Packet packet) {

		synchronized (state) {
			switch (packet.getType()) {
			// The page index and each button are compared with the mirrored values, so listeners
			// hear only of changes; a repeated identical report notifies nobody.
			case DCP_DisplayStatePacket: {
				final DCP_DisplayStatePacket displayState = (DCP_DisplayStatePacket) packet;

				final int pageIndex = displayState.getPageIndex();
				if (state.pageIndex != pageIndex) {
					state.pageIndex = pageIndex;
					notifyPageIndexReceived(pageIndex);
				}

				for (DisplayButtonPosition position : DisplayButtonPosition.VALUES) {
					final boolean pressed = displayState.isButtonPressed(position);
					if (pressed != state.pressedButtons.contains(position)) {
						if (pressed) {
							state.pressedButtons.add(position);
						} else {
							state.pressedButtons.remove(position);
						}
						notifyButtonStateChanged(position, pressed);
					}
				}
				break;
			}

			// A failed response is only logged and leaves the stored value and the listeners
			// untouched; every response case below does the same.
			case DCPR_BacklightPacket: {
				final DCPR_BacklightPacket backlight = (DCPR_BacklightPacket) packet;
				if (backlight.successfull()) {
					final int backlightPercent = backlight.getBacklightPercent();
					state.backlightPercent = backlightPercent;
					notifyBacklightPercentReceived(backlightPercent);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_ColorInvertedPacket: {
				final DCPR_ColorInvertedPacket colorInvertedPacket = (DCPR_ColorInvertedPacket) packet;
				if (colorInvertedPacket.successfull()) {
					final boolean isInverted = colorInvertedPacket.isInverted();
					state.colorInverted = isInverted;
					notifyColorInvertedReceived(isInverted);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			// Unlike DisplayState, a successful page response notifies every time, even when the
			// index is unchanged.
			case DCPR_PageIndexPacket: {
				final DCPR_PageIndexPacket pageIndexPacket = (DCPR_PageIndexPacket) packet;
				if (pageIndexPacket.successfull()) {
					final int pageIndex = pageIndexPacket.getPageIndex();
					state.pageIndex = pageIndex;
					notifyPageIndexReceived(pageIndex);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_DatePacket: {
				final DCPR_DatePacket datePacket = (DCPR_DatePacket) packet;
				if (datePacket.successfull()) {
					final Calendar date = datePacket.getDate();
					state.date = date;
					notifyDateReceived(date);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_DateDisplayOptionsPacket: {
				final DCPR_DateDisplayOptionsPacket optionsPacket = (DCPR_DateDisplayOptionsPacket) packet;
				if (optionsPacket.successfull()) {
					final DisplayDateFormat dateFormat = optionsPacket.getDateFormat();
					state.dateFormat = dateFormat;
					final DisplayTimeFormat timeFormat = optionsPacket.getTimeFormat();
					state.timeFormat = timeFormat;
					final DisplayDayOfWeek startDayOfWeek = optionsPacket.getStartDayOfWeek();
					state.startDayOfWeek = startDayOfWeek;
					final DisplayWatchFaceStyle watchfaceStyle = optionsPacket.getWatchfaceStyle();
					state.watchfaceStyle = watchfaceStyle;
					notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			case DCPR_ConfigVersionsPacket: {
				final DCPR_ConfigVersionsPacket versionsPacket = (DCPR_ConfigVersionsPacket) packet;
				if (versionsPacket.successfull()) {
					final int[] versions = versionsPacket.getVersions();
					state.configVersions = versions;
					notifyConfigVersionsReceived(versions);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}

			// Auto page scroll stores nothing; listeners only learn that the device accepted the
			// request.
			case DCPR_AutoPageScrollPacket:
				if (((DCPR_AutoPageScrollPacket) packet).successfull()) {
					notifyAutoPageScrollReceived();
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;

			case DCPR_SleepOnDisconnectPacket:
				final DCPR_SleepOnDisconnectPacket sleepPacket = (DCPR_SleepOnDisconnectPacket) packet;
				if (sleepPacket.successfull()) {
					final boolean sleepOnDisconnect = sleepPacket.isSleepOnDisconnect();
					state.sleepOnDisconnect = sleepOnDisconnect;
					notifySleepOnDisconnectReceived(sleepOnDisconnect);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;

			default:
				break;
			}
		}

		switch (packet.getType()) {
		// The device accepted this hash chunk, so the next chunk goes out. Once the whole hash has
		// been sent (NULL is returned), the device already holds this configuration, and the load
		// ends without any data transfer.
		case DTCPR_ConfigHashPacket:
			final DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) packet;
			if (configHashPacket.successful()) {
				log.d(" - - Received SUCCESS for a CONFIG HASH opcode");
				DTCP_OpCode opcode = sendHashCheckPacket();
				if (opcode == DTCP_OpCode.NULL) {
					transferFinished(LoadConfigResult.SUCCESS);
				}
			} else {
				// A rejected hash means the device lacks this configuration, so the full transfer
				// starts again from offset 0.
				log.d(" - - Received FAILURE for a CONFIG HASH opcode. File either doesn't match or failed for some other reason.");
				sendInitTransferRequest();
			}
			break;

		// If the device accepts the init request, the first data packet goes out; a refusal ends
		// the load with DEVICE_ERROR.
		case DTCPR_InitDataTransferPacket:
			final DTCPR_InitDataTransferPacket initPacket = (DTCPR_InitDataTransferPacket) packet;
			if (initPacket.successful()) {
				sendDataPacket();
			} else {
				transferFinished(LoadConfigResult.DEVICE_ERROR);
			}
			break;

		// The device has confirmed the end packet and its CRC.
		case DTCPR_EndTransferPacket:
			transferFinished(LoadConfigResult.SUCCESS);
			break;

		// Each packet acknowledgment sends the next data packet, or the end packet once all config
		// bytes are sent.
		case DTCP_PacketResponsePacket:
			sendDataPacket();
			break;

		default:
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		log.d("removeListener");
		synchronized (state) {
			state.listeners.remove(listener);
		}
	}

	/**
	 * Each get request is a one-way write. The value arrives later through processPacket and a
	 * listener call, and the stored field changes only then.
	 */
	@Override
	public void sendGetBacklightPercent() {
		log.d("sendGetBacklightPercent");
		final byte[] request = DCPR_BacklightPacket.encodeGetRequest();
		executeWriteCommand(dcpCharacteristic, request, "GET_BACKLIGHT");
	}

	@Override
	public void sendGetColorInverted() {
		log.d("sendGetColorInverted");
		final byte[] request = DCPR_ColorInvertedPacket.encodeGetRequest();
		executeWriteCommand(dcpCharacteristic, request, "GET_INVERTED");
	}

	public void sendGetConfigVersions() {
		log.d("sendGetConfigVersions");
		final byte[] request = DCPR_ConfigVersionsPacket.encodeRequest();
		executeWriteCommand(dcpCharacteristic, request, "GET_CONFIG_VERSIONS");
	}

	@Override
	public void sendGetDate() {
		log.d("sendGetDate");
		final byte[] request = DCPR_DatePacket.encodeGetRequest();
		executeWriteCommand(dcpCharacteristic, request, "GET_DATE");
	}

	@Override
	public void sendGetDisplayOptions() {
		log.d("sendGetDisplayOptions");
		final byte[] request = DCPR_DateDisplayOptionsPacket.encodeGetRequest();
		executeWriteCommand(dcpCharacteristic, request, "GET_DATE_DISPLAY_OPTIONS");
	}

	@Override
	public void sendGetPageIndex() {
		log.d("sendGetPageIndex");
		final byte[] request = DCPR_PageIndexPacket.encodeGetRequest();
		executeWriteCommand(dcpCharacteristic, request, "GET_PAGE");
	}

	/**
	 * The set requests likewise change no local state; the device's response updates the mirror.
	 */
	@Override
	public void sendSetAutoPageScrollDelay(int delayMs) {
		log.d("sendSetAutoPageScrollDelay", delayMs);
		final byte[] request = DCPR_AutoPageScrollPacket.encodeRequest(delayMs);
		executeWriteCommand(dcpCharacteristic, request, String.format("SET_AUTO_PAGE_SCROLL %d", delayMs));
	}

	@Override
	public void sendSetBacklightPercent(int percent) {
		log.d("sendSetBacklightPercent", percent);
		final byte[] request = DCPR_BacklightPacket.encodeSetRequest(percent);
		executeWriteCommand(dcpCharacteristic, request, String.format("SET_BACKLIGHT %d", percent));
	}

	@Override
	public void sendSetColorInverted(boolean inverted) {
		log.d("sendSetColorInverted", inverted);
		final byte[] request = DCPR_ColorInvertedPacket.encodeSetRequest(inverted);
		executeWriteCommand(dcpCharacteristic, request, String.format("SET_COLOR_INVERTED %d", inverted ? 1 : 0));
	}

	@Override
	public void sendSetDate(Calendar date) {
		log.d("sendSetDate", date);
		final byte[] request = DCPR_DatePacket.encodeSetRequest(date);
		executeWriteCommand(dcpCharacteristic, request, "SET_DATE");
	}

	@Override
	public void sendSetDisplayOptions(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
			DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchfaceStyle) {
		log.d("sendSetDisplayOptions", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
		final byte[] request = DCPR_DateDisplayOptionsPacket.encodeSetRequest(dateFormat, timeFormat, startDayOfWeek,
				watchfaceStyle);
		executeWriteCommand(dcpCharacteristic, request, "SET_DATE_DISPLAY_OPTIONS");
	}

	@Override
	public void sendSetPageIndex(int pageIndex) {
		log.d("sendSetPageIndex", pageIndex);
		final byte[] request = DCPR_PageIndexPacket.encodeSetRequest(pageIndex);
		executeWriteCommand(dcpCharacteristic, request, String.format("SET_PAGE %d", pageIndex));
	}

	@Override
	public void sendSetPageIndex(int pageIndex, int timeoutSeconds) {
		log.d("sendSetPageIndex", pageIndex, timeoutSeconds);
		final byte[] request = DCPR_PageIndexPacket.encodeSetRequest(pageIndex, timeoutSeconds);
		executeWriteCommand(dcpCharacteristic, request, String.format("SET_PAGE_TIMEOUT %d %d", pageIndex, timeoutSeconds));
	}

	/**
	 * The log label shows the second byte of the encoded request rather than the boolean argument.
	 */
	@Override
	public void sendSetSleepOnDisconnect(boolean sleepOnDisconnect) {
		log.d("sendSetSleepOnDisconnect", sleepOnDisconnect);
		final byte[] request = DCPR_SleepOnDisconnectPacket.encodeRequest(sleepOnDisconnect);
		executeWriteCommand(dcpCharacteristic, request, String.format("SET_SLEEP_ON_DISCONNECT %d", request[1]));
	}

	//
	// getter / setters
	//

	public boolean setFrame(String key, DisplayFrame frame) {
		// Gives every element registered under key the new frame and queues one FRAME update per
		// element in the open batch; nothing is sent until endUpdates. Returns false when no
		// element matches. Without a loaded configuration or an open batch it throws
		// IllegalStateException.
		log.d("setFrame", key, frame);

		boolean elementFound = false;

		synchronized (state) {
			if (state.displayConfiguration == null) {
				throw new IllegalStateException("Must call loadConfig() before setValue()");
			}

			if (state.batchUpdates == null) {
				throw new IllegalStateException("Must call beginUpdates() before setValue()");
			}

			List<DisplayElement> elements = state.displayConfiguration.getElementsForKey(key);
			if (elements.isEmpty()) {
				log.e("setFrame no elements found to match key", key);
			} else {
				for (DisplayElement element : elements) {
					element.setFrame(frame.asList());
					DisplayUpdateItem updateItem = new DisplayUpdateItem(element, DisplayUpdateItem.Type.FRAME);
					state.batchUpdates.add(updateItem);
					elementFound = true;
				}
			}
		}

		return elementFound;
	}

	public boolean setHidden(String key, boolean hidden) {
		// Same flow as setFrame, but it sets the hidden flag and queues HIDDEN updates.
		log.d("setHidden", key, hidden);

		boolean elementFound = false;

		synchronized (state) {
			if (state.displayConfiguration == null) {
				throw new IllegalStateException("Must call loadConfig() before setValue()");
			}

			if (state.batchUpdates == null) {
				throw new IllegalStateException("Must call beginUpdates() before setValue()");
			}

			List<DisplayElement> elements = state.displayConfiguration.getElementsForKey(key);
			if (elements.isEmpty()) {
				log.e("setHidden no elements found to match key", key);
			} else {
				for (DisplayElement element : elements) {
					element.setHidden(hidden);
					DisplayUpdateItem updateItem = new DisplayUpdateItem(element, DisplayUpdateItem.Type.HIDDEN);
					state.batchUpdates.add(updateItem);
					elementFound = true;
				}
			}
		}

		return elementFound;
	}

	/**
	 * Only non-constant string elements take the value; any other element is logged and skipped.
	 * Example: a key matching three elements, one constant and one not a string, queues one VALUE
	 * update and returns true. If no element is eligible, it returns false.
	 */
	@Override
	public boolean setValue(String key, String value) {
		log.d("setValue", key, value);

		int elementsFound = 0;

		synchronized (state) {
			if (state.displayConfiguration == null) {
				throw new IllegalStateException("Must call loadConfig() before setValue()");
			}

			if (state.batchUpdates == null) {
				throw new IllegalStateException("Must call beginUpdates() before setValue()");
			}

			List<DisplayElement> elements = state.displayConfiguration.getElementsForKey(key);

			if (!elements.isEmpty()) {
				for (DisplayElement element : elements) {
					if (element instanceof DisplayElementString) {
						DisplayElementString displayElement = (DisplayElementString) element;
						if (!displayElement.isConstant()) {
							displayElement.setValue(value);
							DisplayUpdateItem updateItem = new DisplayUpdateItem(displayElement, DisplayUpdateItem.Type.VALUE);
							state.batchUpdates.add(updateItem);
							elementsFound++;
						} else {
							log.w("setValue element is constant", element);
						}
					} else {
						log.w("setValue element is not a string", element);
					}
				}
			} else {
				log.e("setValue elements not found", key);
			}
		}

		log.d("setValue", key, elementsFound, "elements found");
		return elementsFound > 0;
	}

	//
	// Implementation
	//

	private LoadConfigResult deleteConfig() {
		// Clears the local configuration and any running load, then writes CONFIG_DELETE. It
		// returns SUCCESS at once without waiting for a response.
		log.d("doDeleteConfig");

		synchronized (state) {
			state.displayConfiguration = null;
			state.loadHelper = null;
		}

		executeWriteCommand(dtcpCharacteristic, DTCP_OpCode.CONFIG_DELETE.getCode(), "CONFIG_DELETE");

		return LoadConfigResult.SUCCESS;
	}

	private LoadConfigResult startLoadConfig(DisplayConfiguration config) {
		log.d("doLoadConfig");

		synchronized (state) {
			// Only one load may run at a time; a set loadHelper marks it.
			if (state.loadHelper != null) {
				log.e("doLoadConfig load is already in progress");
				return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
			}

			// 0xFFFFFFFF is -1 as an int, so without reported versions the range check below
			// always takes the fallback.
			int version = 0xFFFFFFFF;
			// The highest reported version wins: {1, 3, 2} gives 3. An empty array leaves
			// Integer.MIN_VALUE, which also falls back.
			if (state.configVersions != null) {
				version = Integer.MIN_VALUE;
				for (int v : state.configVersions) {
					if (v > version) {
						version = v;
					}
				}
			}

			// Only versions 1 to 3 are used as reported. Otherwise the observer's name decides:
			// one product type gets 3, and every other name gets 1.
			if (version < 1 || version > 3) {
				log.i("doLoadConfig supported config versions unknown or invalid. Using device name to determine version", version);
				final String name = getObserver().getName();
				final ProductType productType = ProductType.fromName(name);
				if (productType == ProductType.WAHOO_RFLKT
						|| productType == ProductType.WAHOO_RFLKT_PLUS) {
					version = 1;
				} else if (productType == ProductType.MAGELLAN_ECHO) {
					version = 3;
				} else {
					version = 1;
				}
			}

			// Stored before encoding, so the element setters accept it from here on, even if the
			// encoding below throws.
			state.displayConfiguration = config;

			// The hash is computed over the encoded bytes. SUCCESS here only means the first hash
			// chunk was written; any exception from encoding or hashing returns CONFIG_ERROR.
			try {
				final byte[] configBytes = config.binaryRepresentationForVersion(version);
				final byte[] hashBytes = BTLEDataStream.computeHash(configBytes);
				state.loadHelper = new ConfigTransfer(configBytes, hashBytes);

				DTCP_OpCode opcode = sendHashCheckPacket();
				if (opcode == DTCP_OpCode.CONFIG_HASH) {
					return LoadConfigResult.SUCCESS;
				} else {
					log.e("doLoadConfig sendHashCheckPacket() FAILED");
					return LoadConfigResult.HASH_FAILED;
				}
			} catch (Exception e) {
				log.e("doLoadConfig " + e.getMessage());
				e.printStackTrace();
				return LoadConfigResult.CONFIG_ERROR;
			}
		}
	}

	/**
	 * Fills data with the next packet and returns its opcode: DATA_PACKET while config bytes
	 * remain, END_TRANSFER after that, and NULL when no load is active. Example with a 20-byte
	 * hash and reset offsets: packet 0 carries 18 hash bytes and no config; packet 1 carries the
	 * last 2 hash bytes and 16 config bytes; each later packet carries up to 18 config bytes.
	 */
	private DTCP_OpCode encodeDataPacket(ByteBuffer data) {
		log.d("encodeDataPacket");

		synchronized (state) {
			if (state.loadHelper == null) {
				log.e("encodeDataPacket mMustLock.loadHelper is null");
				return DTCP_OpCode.NULL;
			}

			final byte[] configBytes = state.loadHelper.configBytes;
			final byte[] hashBytes = state.loadHelper.hashBytes;

			ByteBuffer temp = ByteBuffer.allocate(20);
			DTCP_OpCode opcode = DTCP_OpCode.NULL;

			int bytesLeft = configBytes.length - state.loadHelper.sentOffset;
			if (bytesLeft > 0) {
				log.d("encodeDataPacket. bytesLeft=" + bytesLeft);
				opcode = DTCP_OpCode.DATA_PACKET;

				// The first packet after a reset restarts numbering at 0.
				if ((state.loadHelper.sentOffset == 0) && (state.loadHelper.hashOffset == 0)) {
					state.loadHelper.sequenceNumber = 0;
				}

				temp.put(DTCP_OpCode.DATA_PACKET.getCode());

				temp.put((byte) state.loadHelper.sequenceNumber);
				state.loadHelper.sequenceNumber++;

				// Hash bytes go first and may fill the whole 18-byte payload.
				if (state.loadHelper.hashOffset < hashBytes.length) {
					log.d("encode hash packet");
					int bytesUsed = Math.min(18, hashBytes.length - state.loadHelper.hashOffset);
					for (int j = 0; j < bytesUsed; j++) {
						temp.put(hashBytes[state.loadHelper.hashOffset + j]);
					}
					state.loadHelper.hashOffset += bytesUsed;
				}

				// Whatever room remains after the opcode, sequence and hash bytes takes config
				// data, never more than bytesLeft.
				int remaining = temp.remaining();
				if (remaining > 0) {
					int bytesToEncode = Math.min(remaining, bytesLeft);
					for (int j = 0; j < bytesToEncode; j++) {
						temp.put(configBytes[state.loadHelper.sentOffset + j]);
					}
					state.loadHelper.sentOffset += bytesToEncode;
				}
			} else {
				log.d("encodeDataPacket. no bytes left");
				int crc = BTLEDataStream.computeCRC16(configBytes);
				log.d("crc = " + crc);
				log.d("datasize = " + configBytes.length);
				// The end packet is the opcode followed by the CRC16 of all config bytes, low byte
				// first; a CRC of 0x1234 is written as 0x34, 0x12. temp stays empty on this path,
				// so the copy below adds nothing.
				data.put(DTCP_OpCode.END_TRANSFER.getCode());
				data.put((byte) (crc)); //CRC16
				data.put((byte) (crc >> 8));
				opcode = DTCP_OpCode.END_TRANSFER;
			}

			// Copies only the bytes actually written to temp into the caller's buffer.
			if (temp.hasArray()) {
				final int position = temp.position();
				for (int i = 0; i < position; i++) {
					data.put(temp.get(i));
				}
			}

			return opcode;
		}
	}

	/**
	 * Each notify method follows this pattern: return early when nobody listens, copy the listener
	 * set under the lock so later add or remove calls do not affect this dispatch, and run the
	 * callbacks later on mCallbackHandler outside the lock.
	 */
	private void notifyAutoPageScrollReceived() {
		log.d("notifyAutoPageScrollRecieved");
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onAutoPageScrollRecieved();
				}
			}
		});
	}

	private void notifyBacklightPercentReceived(final int backlightPercent) {
		log.d("notifyBacklightPercentReceived", backlightPercent);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onBacklightPercentReceived(backlightPercent);
				}
			}
		});
	}

	private void notifyButtonStateChanged(final DisplayButtonPosition buttonPosition, final boolean pressed) {
		log.d("notifyButtonStateChanged", buttonPosition, pressed);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onButtonStateChanged(buttonPosition, pressed);
				}
			}
		});
	}

	private void notifyColorInvertedReceived(final boolean inverted) {
		log.d("notifyColorInvertedReceived", inverted);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onColorInvertedReceived(inverted);
				}
			}
		});
	}

	private void notifyConfigVersionsReceived(final int[] versions) {
		log.d("notifyConfigVersionsReceived", Arrays.toString(versions));
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					// Each listener gets its own copy of the versions array.
					listener.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
				}
			}
		});
	}

	private void notifyDateReceived(final Calendar date) {
		log.d("notifyDateReceived", date);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onDateReceived(date);
				}
			}
		});
	}

	private void notifyDisplayOptionsReceived(final DisplayDateFormat dateFormat, final DisplayTimeFormat timeFormat,
			final DisplayDayOfWeek startDayOfWeek, final DisplayWatchFaceStyle watchfaceStyle) {
		log.d("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
				}
			}
		});
	}

	/**
	 * lastLoadResult is recorded before the early return for no listeners, so
	 * getLastLoadConfigResult reflects the outcome even then. result.success() decides between
	 * onLoadComplete and onLoadFailed.
	 */
	private void notifyLoadComplete(final LoadConfigResult result) {
		log.i("notifyLoadComplete", result);

		final Set<Listener> listeners;
		synchronized (state) {
			state.lastLoadResult = result;

			if (state.listeners.isEmpty()) {
				return; // Optimization
			}

			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result.success()) {
					for (Listener listener : listeners) {
						listener.onLoadComplete();
					}
				} else {
					for (Listener listener : listeners) {
						listener.onLoadFailed(result);
					}
				}
			}
		});
	}

	private void notifyLoadProgressChanged(final int progressPercent) {
		log.i("notifyLoadProgressChanged", progressPercent);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onLoadProgressChanged(progressPercent);
				}
			}
		});
	}

	private void notifyPageIndexReceived(final int pageIndex) {
		log.d("notifyPageIndexReceived", pageIndex);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onPageIndexReceived(pageIndex);
				}
			}
		});
	}

	private void notifySleepOnDisconnectReceived(final boolean sleepOnDisconnect) {
		log.d("notifySleepOnDisconnectReceived", sleepOnDisconnect);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return; // Optimization
			}
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSleepOnDisconnectReceived(sleepOnDisconnect);
				}
			}
		});
	}

	/**
	 * Rewinds both offsets, so the next data packet starts with the hash again and, through
	 * encodeDataPacket, with sequence number 0.
	 */
	private void resetOffsets() {
		synchronized (state) {
			if (state.loadHelper != null) {
				state.loadHelper.sentOffset = 0;
				state.loadHelper.hashOffset = 0;
			} else {
				log.e("resetOffsets mMustLock.loadHelper is null");
			}
		}
	}

	// Each data packet holds the opcode, a sequence number and up to 18 bytes:
	// any hash bytes not yet sent, followed by config data.
	// The sequence number restarts at 0 once the offsets have been reset.
	private void sendDataPacket() {
		log.d("sendDataPacket");

		// data.array() returns the whole 20-byte backing array, so every write is 20 bytes long
		// and a shorter packet ends in zeros.
		ByteBuffer data = ByteBuffer.allocate(20);

		DTCP_OpCode opcode = encodeDataPacket(data);
		log.d("encodeDataPacket returns= " + opcode);

		switch (opcode) {
		case DATA_PACKET:
			executeWriteCommand(dtcpCharacteristic, data.array(), "DATA_PACKET");
			int progress;
			synchronized (state) {
				// Progress adds data.position(), the bytes encoded in this packet, and listeners
				// hear of it after each data packet.
				state.loadHelper.bytesSent += data.position();
				progress = state.loadHelper.getProgressPercent();
				progress = progress <= 100 ? progress : 100;
			}
			notifyLoadProgressChanged(progress);
			break;
		case END_TRANSFER:
			executeWriteCommand(dtcpCharacteristic, data.array(), "END_TRANSFER");
			break;
		default:
			log.w("sendDataPacket. unrecognized command");
			break;
		}
	}

	/**
	 * Packet layout: opcode, page index as one byte, element count as one byte, then each
	 * element's encoded update in order. Example: two updates of 6 and 8 bytes make a 17-byte
	 * packet.
	 */
	private void sendElementUpdates(List<ByteArrayOutputStream> elements, int pageIndex) {
		log.v("sendElementUpdates ", elements.size(), pageIndex);

		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		buffer.write(DTCP_OpCode.ELEMENTS_UPDATE.getCode());

		buffer.write((byte) pageIndex);

		buffer.write((byte) elements.size());

		for (ByteArrayOutputStream element : elements) {
			try {
				buffer.write(element.toByteArray());
			} catch (IOException e) {
				log.e("sendElementUpdates", e.getMessage());
				return;
			}
		}

		final byte[] data = buffer.toByteArray();
		executeWriteCommand(dtcpCharacteristic, data, "ELEMENTS_UPDATE");
	}

	// Sends the next 16 bytes of the config hash. The second byte is 0 for the
	// first hash packet and 1 for the following ones.
	private DTCP_OpCode sendHashCheckPacket() {
		log.d("sendHashCheckPacket");

		ByteBuffer data = null;

		// Returns CONFIG_HASH when a chunk was written. It returns NULL when there is no
		// configuration or the hash is fully sent, and processPacket reads NULL after an accepted
		// chunk as a match.
		DTCP_OpCode opcode = DTCP_OpCode.NULL;

		synchronized (state) {
			if (state.displayConfiguration == null) {
				log.e("sendHashCheckPacket mMustLock.displayConfiguration is null");
			} else if (state.loadHelper.hashOffset == state.loadHelper.hashBytes.length) {
				log.d("sendHashCheckPacket finished transferring hash");
			} else {
				opcode = DTCP_OpCode.CONFIG_HASH;
				data = ByteBuffer.allocate(18);

				data.put(DTCP_OpCode.CONFIG_HASH.getCode());
				data.put((byte) ((state.loadHelper.hashOffset == 0) ? 0 : 1));

				// With hashOffset at 16, this copies hash bytes 16 to 31 and leaves the offset at
				// 32.
				for (int j = 0; j < 16; j++) {
					data.put(state.loadHelper.hashBytes[state.loadHelper.hashOffset + j]);
				}

				state.loadHelper.hashOffset += 16;
			}
		}

		// The write happens after the lock is released.
		if (data != null) {
			log.d("sendHashCheckPacket sending hash packet");
			executeWriteCommand(dtcpCharacteristic, data.array(), "CONFIG_HASH");
		}

		return opcode;
	}

	private boolean sendInitTransferRequest() {
		// The offsets are rewound first, so the data packets that follow resend the hash from its
		// start.
		resetOffsets();

		final byte[] configAsBytes;
		synchronized (state) {
			configAsBytes = state.loadHelper.configBytes;
		}

		log.d("sendInitTransferRequest. configAsBytes length=" +
				configAsBytes.length);

		byte[] request = new byte[6];
		request[0] = DTCP_OpCode.INIT_DATA_TRANSFER.getCode();

		request[1] = 0; // ZEROED

		// The config length goes out as 16 bits, low byte first: 300 bytes (0x012C) are sent as
		// 0x2C then 0x01. Higher bits are not sent.
		request[2] = (byte) (configAsBytes.length & 0xff); // Size low byte
		request[3] = (byte) ((configAsBytes.length >> 8) & 0xff); // Size high byte

		request[4] = 0; // ZEROED
		request[5] = 0; // ZEROED

		executeWriteCommand(dtcpCharacteristic, request, "INIT_DATA_TRANSFER");
		return true;
	}

	private void transferFinished(LoadConfigResult result) {
		log.d("transferFinished", result);

		// loadHelper is cleared before listeners are notified, so by the time they run, isLoading
		// is false and a new loadConfig is accepted.
		synchronized (state) {
			state.loadHelper = null;
		}

		notifyLoadComplete(result);

		resetOffsets();
	}

	/**
	 * Builds one update packet from pendingUpdates and returns whether items remain. All items in
	 * the packet share one page: the device's current page if any item targets it, otherwise the
	 * page of the oldest item.
	 */
	private boolean updatePendingElements() {
		List<ByteArrayOutputStream> elements = new ArrayList<ByteArrayOutputStream>();

		int page;
		final boolean hasMore;

		synchronized (state) {
			if (state.pendingUpdates.isEmpty()) {
				log.w("updatePendingElements pending queue empty");
				return false;
			}
			page = state.pendingUpdates.get(0).getPageIndex();

			for (DisplayUpdateItem item : state.pendingUpdates) {
				if (item.getPageIndex() == state.pageIndex) {
					log.d("updatePendingElements current page elements found, prefer current page");
					page = state.pageIndex;
					break;
				}
			}

			// 17 payload bytes plus the three header bytes from sendElementUpdates make a 20-byte
			// packet. Items are taken in queue order, and the first one that does not fit ends the
			// packet: sizes 6, 8 and 5 take 6 and 8 (3 bytes left) and leave the 5-byte item
			// queued.
			short bytesAvailable = 17;

			List<DisplayUpdateItem> postedUpdates = new ArrayList<DisplayUpdateItem>();

			for (DisplayUpdateItem item : state.pendingUpdates) {
				if (item.getPageIndex() != page) {
					continue;
				}

				ByteArrayOutputStream update = item.getUpdateData();
				if (bytesAvailable < update.size()) {
					break;
				}

				elements.add(update);
				bytesAvailable -= update.size();
				postedUpdates.add(item);
			}

			// Items are removed only after the loop, because removing them during the for-each
			// over the same list would throw ConcurrentModificationException.
			for (DisplayUpdateItem item : postedUpdates) {
				state.pendingUpdates.remove(item);
			}

			hasMore = state.pendingUpdates.size() > 0;
		}

		// Sent outside the lock.
		if (elements.size() > 0) {
			log.v("updatePendingElements sending", elements.size(), "items for page", page);
			sendElementUpdates(elements, page);
		} else {
			log.w("updatePendingElements nothing to send");
		}

		return hasMore;
	}

	/**
	 * Drops all listeners; notifications already posted still reach the snapshot they copied.
	 */
	@Override
	protected void clearListeners() {
		synchronized (state) {
			state.listeners.clear();
		}
	}

	/**
	 * Null until the first load has finished.
	 */
	@Override
	public LoadConfigResult getLastLoadConfigResult() {
		synchronized (state) {
			return state.lastLoadResult;
		}
	}

}
