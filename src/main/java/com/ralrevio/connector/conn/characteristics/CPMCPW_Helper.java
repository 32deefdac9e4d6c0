/*
 * Implements the bike-trainer capability over one control-point characteristic by encoding
 * commands as byte arrays and turning the device's reply packets into cached state and listener
 * callbacks. The send methods scale and clamp their arguments, pack them little-endian after an
 * opcode byte, and pass them to the inherited executeWriteCommand. Replies come back through
 * processPacket, which updates the TrainerState fields under its lock and calls a notify method.
 * Most notify methods copy the listener set under the same lock and post the callbacks to
 * mCallbackHandler. Getters read the cached values under the lock and return -1 or null until a
 * successful reply has filled them.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetErgModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetResistanceModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSimModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetStandardModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.util.WFUtility;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.KICKRSpindownFormSubmitter;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one TrainerState per characteristic; its object is the single lock guarding the listeners
 * and every cached value, so all reads and writes of those fields go through synchronized (state).
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer {
	private static final Logger log = new Logger(CPMCPW_Helper.class);

	// Trainer state details
	private static class TrainerState {
		/**
		 * A HashSet, so adding the same listener twice keeps one entry, and callbacks reach
		 * listeners in no fixed order.
		 */
		final Set<Listener> listeners = new HashSet<BikeTrainer.Listener>();
		/**
		 * Stays null until a read-mode or set-mode reply succeeds; each successful set-mode reply
		 * overwrites it with the mode that reply confirms.
		 */
		BikeTrainerMode mode;
		/**
		 * -1 means no standard level has been confirmed; standardLevel is set only from
		 * pendingStandardLevel when a SET_STANDARD_MODE reply succeeds.
		 */
		int standardLevel = -1;
		int pendingStandardLevel = -1;
		CPMCPWR_ReadAcceleromoterPacket accelerometerInfo;
		CPMCPW_SpindownResultPacket lastSpindownResult;
		CPMCPWR_FactoryCalibratePacket factoryCalibration;
		CPMCPWR_ReadCalibrationPacket calibrationInfo;
		CPMCPWR_ReadDeviceInfoPacket deviceInfo;
		CPMCPWR_ReadTemperaturePacket temperature;
		CPMCPWR_ReadDeviceCapabilitiesPacket deviceCapabilities;
		/**
		 * Set by the INIT_SPINDOWN reply's success flag and cleared when a spindown result
		 * arrives; nothing else resets it.
		 */
		boolean spindownInProgress;
	}
	/**
	 * Final so that the lock object can never change while other threads synchronize on it.
	 */
	private final TrainerState state = new TrainerState();
	/**
	 * Used only to report a finished spindown to analytics in notifySpindownComplete.
	 */
	private final Context context;

	/**
	 * Registers the BikeTrainer capability on construction, so the helper offers it before any
	 * packet has been exchanged.
	 */
	public CPMCPW_Helper(ControlPointHelper.Observer observer, BTLECharacteristic characteristic, Context context) {
		super(observer, characteristic);
		this.context = context;
		registerCapability(Capability.CapabilityType.BikeTrainer);
	}
	
	/**
	 * Empties the set under the lock; callbacks already posted keep their own copy of the set and
	 * still run.
	 */
	@Override 
	protected void clearListeners() {
		synchronized (state) {
			state.listeners.clear();
		}
	}

	/**
	 * Listeners added while a notification is being posted are not in that notification's copy and
	 * only get later events.
	 */
	@Override
	public void addListener(Listener listener) {
		synchronized (state) {
			state.listeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		synchronized (state) {
			state.listeners.remove(listener);
		}
	}

	/**
	 * Runs entirely under the state lock, so a getter on another thread never sees a half-updated
	 * state. The notify methods lock state again, which Java allows because the lock is reentrant.
	 * Callbacks still run later on mCallbackHandler and never inside this lock. Packet types not
	 * listed fall to the default branch and are ignored.
	 */
	@Override
	public void processPacket(Packet packet) {
		synchronized (state) {
			switch (packet.getType()) {
			// Assign-device-info and ANT-radio replies change no cached state; their notify
			// methods only log the result.
			case CPMCPWR_AssignDeviceInfoPacket: { final CPMCPWR_AssignDeviceInfoPacket p = (CPMCPWR_AssignDeviceInfoPacket) packet; notifyAssignDeviceInfoResponse(p.success()); break; }
			case CPMCPWR_EnableAntRadioPacket:   { final CPMCPWR_EnableAntRadioPacket p = (CPMCPWR_EnableAntRadioPacket) packet; notifyEnableAntRadioResponse(p.success()); break; }
			// Only a successful reply is cached, so getFactoryCalibrateStrainTicks keeps the last
			// good value after a failed attempt; a failure reports -1 as the strain ticks.
			case CPMCPWR_FactoryCalibratePacket: { 
				final CPMCPWR_FactoryCalibratePacket p = (CPMCPWR_FactoryCalibratePacket) packet; 
				if (p.success()) {
					state.factoryCalibration = p;
					notifyFactoryCalibrateResponse(true, p.getStrainTicks()); 
				} else {
					notifyFactoryCalibrateResponse(false, -1);
				}
				break; 
			}
			// On success the reply packet itself is stored and passed on as the AccelerometerInfo;
			// a failure passes null and keeps the earlier cached value.
			case CPMCPWR_ReadAccelerometerPacket:   { 
				final CPMCPWR_ReadAcceleromoterPacket p = (CPMCPWR_ReadAcceleromoterPacket) packet; 
				if (p.success()) {
					state.accelerometerInfo = p;
					notifyReadAccelerometerResponse(true, p); break;
				} else {
					notifyReadAccelerometerResponse(false, null);					
				}
				break; 
			}
			case CPMCPWR_ReadModePacket:   { 
				final CPMCPWR_ReadModePacket p = (CPMCPWR_ReadModePacket) packet; 
				if (p.success()) {
					state.mode = p.getBikeTrainerMode();
					notifyReadModeResponse(true, state.mode); break;
				} else {
					notifyReadModeResponse(false, null);					
				}
				break; 
			}
			// Both branches end in break, so control never falls through into the ERG case; a
			// failure reports -1 and keeps the earlier cached temperature.
			case CPMCPWR_ReadTemperaturePacket:   { 
				final CPMCPWR_ReadTemperaturePacket p = (CPMCPWR_ReadTemperaturePacket) packet; 
				if (p.success()) {
					state.temperature = p;
					notifyReadTemperatureResponse(true, p.getTemperature()); break;
				} else {
					notifyReadTemperatureResponse(false, -1); break;
				}
			}
			// Each set-mode reply records the mode its own packet type stands for, not a mode read
			// from the packet; on failure listeners get null and state.mode is left unchanged.
			case CPMCPWR_SetErgModePacket:       { 
				final CPMCPWR_SetErgModePacket p = (CPMCPWR_SetErgModePacket) packet;       
				if (p.success()) {
					state.mode = BikeTrainerMode.ERG;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.ERG); 
				} else {
					notifySetBikeTrainerModeResponse(false, null); 
				} 
				break; 
			}
			// Grade, temp-slope, slope, resistance, wind, wheel and optical-test replies carry
			// only a success flag, which is passed straight to listeners without touching state.
			case CPMCPWR_SetGradePacket:         { final CPMCPWR_SetGradePacket p = (CPMCPWR_SetGradePacket) packet;               notifySetGradeResponse(p.success()); break; }
			case CPMCPWR_SetResistanceModePacket:{ 
				final CPMCPWR_SetResistanceModePacket p = (CPMCPWR_SetResistanceModePacket) packet;
				if (p.success()) {
					state.mode = BikeTrainerMode.RESISTANCE;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.RESISTANCE); 
				} else {
					notifySetBikeTrainerModeResponse(false, null); 
				} 
				break; 
			}
			case CPMCPWR_SetSimModePacket:       { 
				final CPMCPWR_SetSimModePacket p = (CPMCPWR_SetSimModePacket) packet;
				if (p.success()) {
					state.mode = BikeTrainerMode.SIM;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.SIM); 
				} else {
					notifySetBikeTrainerModeResponse(false, null); 
				} 
				break; 
			}
			case CPMCPWR_SetStandardModePacket:	 { 
				final CPMCPWR_SetStandardModePacket p = (CPMCPWR_SetStandardModePacket) packet;
				if (p.success()) {
					state.mode = BikeTrainerMode.STANDARD;
					// Copies the level saved by sendSetStandardMode. For example,
					// sendSetStandardMode(12) stores 9, and this success makes
					// getStandardModeLevel return 9.
					state.standardLevel = state.pendingStandardLevel;
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.STANDARD); 
				} else {
					notifySetBikeTrainerModeResponse(false, null); 
				} 
				break; 
			}
			case CPMCPWR_SetTempSlopePacket:     { final CPMCPWR_SetTempSlopePacket p = (CPMCPWR_SetTempSlopePacket) packet;       notifySetTempSlopeResponse(p.success()); break; }
			case CPMCPWR_SetSlopePacket:         { final CPMCPWR_SetSlopePacket p = (CPMCPWR_SetSlopePacket) packet;               notifySetSlopeResponse(p.success()); break; }
			case CPMCPWR_SetRollingResistancePacket: { final CPMCPWR_SetRollingResistancePacket p = (CPMCPWR_SetRollingResistancePacket) packet;   notifySetRollingResistanceResponse(p.success()); break; }
			case CPMCPWR_SetWindResistancePacket:    { final CPMCPWR_SetWindResistancePacket p = (CPMCPWR_SetWindResistancePacket) packet;           notifySetWindResistanceResponse(p.success()); break; }
			case CPMCPWR_SetWindSpeedPacket:         { final CPMCPWR_SetWindSpeedPacket p = (CPMCPWR_SetWindSpeedPacket) packet;                 notifySetWindSpeedResponse(p.success()); break; }
			case CPMCPWR_SetWheelCircumferencePacket:{ final CPMCPWR_SetWheelCircumferencePacket p = (CPMCPWR_SetWheelCircumferencePacket) packet;  notifySetWheelCircumferenceResponse(p.success()); break; }
			case CPMCPWR_TestOpPacket:           { final CPMCPWR_TestOpPacket p = (CPMCPWR_TestOpPacket) packet;                 notifyTestOpticalResponse(p.success()); break; }
			// A failed start sets spindownInProgress to false, so isSpindownInProgress never
			// reports a spindown that the device refused.
			case CPMCPWR_InitSpindownPacket: { 
				final CPMCPWR_InitSpindownPacket p = (CPMCPWR_InitSpindownPacket) packet;
				state.spindownInProgress = p.success();
				if (state.spindownInProgress) {
					notifySpindownStarted(); 	
				} else {
					notifySpindownFailed(); 					
				}
				break; 
			}
			// These two non-response packet types are always reported to listeners as success,
			// whatever the packet holds.
			case CPMCPW_SetGradePacket: { 
				notifySetGradeResponse(true); 	
				break; 
			}
			case CPMCPW_SetRollingResistancePacket: { 
				notifySetRollingResistanceResponse(true); 	
				break; 
			}
			// Caches the result for getLastSpinDownResult and ends the in-progress flag before
			// listeners hear of it, so a listener that checks isSpindownInProgress sees false.
			case CPMCPW_SpindownResultPacket: { 
				final CPMCPW_SpindownResultPacket p = (CPMCPW_SpindownResultPacket) packet;
				state.lastSpindownResult = p;
				state.spindownInProgress = false;
				notifySpindownComplete(p); 	
				break; 
			}
			
			case CPMCPWR_ReadCalibrationPacket: { 
				final CPMCPWR_ReadCalibrationPacket p = (CPMCPWR_ReadCalibrationPacket) packet;
				if (p.success()) {
					state.calibrationInfo = p;
					notifyReadCalibrationResponse(true, p); 
				} else {
					notifyReadCalibrationResponse(false, null);
				} 
				break; 
			}
				
			case CPMCPWR_ReadDeviceInfoPacket: { 
				final CPMCPWR_ReadDeviceInfoPacket p = (CPMCPWR_ReadDeviceInfoPacket) packet;
				if (p.success()) {
					state.deviceInfo = p;
					notifyReadDeviceInfoResponse(true, p); 
				} else {
					notifyReadDeviceInfoResponse(false, null);
				} 
				break; 
			}

			case CPMCPWR_ReadDeviceCapabilitiesPacket: { 
				final CPMCPWR_ReadDeviceCapabilitiesPacket p = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
				if (p.success()) {
					state.deviceCapabilities = p;
					notifyReadDeviceCapabilitiesResponse(true, p.getDeviceCapabilities()); 
				} else {
					// -1 stands for no capabilities on failure, the same value
					// getDeviceCapabilities returns before any successful reply.
					notifyReadDeviceCapabilitiesResponse(false, -1); 
				} 
				break; 
			}
				
			default:
				break;
			}
		}
	}

	@Override
	public BikeTrainerMode getBikeTrainerMode() {
		synchronized (state) {
			return state.mode;
		}
	}
	
	/**
	 * Returns -1 in any mode other than STANDARD, even if a standard level was confirmed earlier
	 * and the trainer later switched mode.
	 */
	@Override
	public int getStandardModeLevel() {
		synchronized (state) {
			if (state.mode == BikeTrainerMode.STANDARD) {
				return state.standardLevel;				
			}
			return -1;
		}
	}
	
	@Override
	public AccelerometerInfo getAccelerometerInfo() {
		synchronized (state) {
			return state.accelerometerInfo;
		}
	}
	
	/**
	 * Returns null until the first spindown result packet has arrived; after that it returns the
	 * most recent one.
	 */
	@Override
	public SpinDownResult getLastSpinDownResult() {
		synchronized (state) {
			return state.lastSpindownResult != null ? state.lastSpindownResult : null;
		}
	}

	/**
	 * Reads the strain ticks from the cached reply, so the value survives until another successful
	 * factory calibration replaces it.
	 */
	@Override
	public int getFactoryCalibrateStrainTicks() {
		synchronized (state) {
			return state.factoryCalibration != null ? state.factoryCalibration.getStrainTicks() : -1;
		}
	}
	
	@Override
	public CalibrationInfo getCalibrationInfo() {
		synchronized (state) {
			return state.calibrationInfo;
		}
	}
	
	@Override
	public BikeTrainer.DeviceInfo getDeviceInfo() {
		synchronized (state) {
			return state.deviceInfo;
		}
	}
	
	/**
	 * -1 means no temperature has been read successfully yet.
	 */
	@Override
	public int getTemperature() {
		synchronized (state) {
			return state.temperature != null ? state.temperature.getTemperature() : -1;
		}
	}

	@Override
	public boolean isSpindownInProgress() {
		synchronized (state) {
			return state.spindownInProgress;
		}
	}

	@Override
	public int getDeviceCapabilities() {
		synchronized (state) {
			return state.deviceCapabilities != null ? state.deviceCapabilities.getDeviceCapabilities() : -1;
		}
	}


	/**
	 * Sends two bytes: the opcode, then 1 to enable or 0 to disable.
	 */
	public void sendEnableAntRadio(boolean enable) {							
		byte[] data = new byte[] { CPMCPW_Packet.CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode(), (byte) ( enable ? 1 : 0 ) };
		executeWriteCommand(data, String.format("ENABLE_ANT_RADIO %d", data[1]));
	}

	public void sendAssignDeviceInfo(int deviceID, long serial) {
		log.i("sendAssignDeviceInfo: " + deviceID + ", " + serial);
		
		// The device ID is sent as two bytes, low byte first, and the serial as four bytes, low
		// byte first, so serial bits above 32 are dropped. For example, deviceID 0x1234 becomes
		// 0x34, 0x12.
		byte[] data = new byte[] { CPMCPW_Packet.CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode(),
				-20, -4,
				(byte) deviceID, (byte) (deviceID >> 8), 
				(byte) serial, (byte) (serial >> 8), (byte) (serial >> 16), (byte) (serial >> 24), 
				};

		executeWriteCommand(data, "ASSIGN_DEVICE_INFO");
	}

	@Override
	public void sendGetBikeTrainerMode() {
		log.i("requestBikeTrainerMode");

		// Commands without arguments pass only the opcode byte; the reply is handled in
		// processPacket as a ReadMode packet.
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_MODE.getCode(), "READ_MODE");
	}
	
	@Override
	public void sendGetAccelerometerInfo() {
		log.i("requestAccelerometerResult");
		
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.READ_ACCELEROMETER.getCode(), "READ_ACCELEROMETER");
	}
	
	@Override
	public void sendGetCalibrationInfo() {
		log.i("sendGetCalibrationInfo");
		// Calibration, device-info and capabilities requests are built by their reply packet
		// classes' encodeRequest with the same fixed argument used elsewhere in this class.
		byte[] data = CPMCPWR_ReadCalibrationPacket.encodeRequest(64748);
		
		executeWriteCommand(data, "READ_CALIBRATION");
	}

	@Override
	public void sendGetDeviceInfo() {
		log.i("requestDeviceInfo");
		byte[] data = CPMCPWR_ReadDeviceInfoPacket.encodeRequest(64748);
		
		executeWriteCommand(data, "READ_DEVICE_INFO");
	}

	@Override
	public void sendGetTemperature() {
		log.i("requestTemperature");

		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.READ_TEMPERATURE.getCode(), "READ_TEMPERATURE");
	}
	
	@Override
	public void sendGetDeviceCapabilities()  {
		log.i("sendGetDeviceCapabilities");
		byte[] data = CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(64748);
		
		executeWriteCommand(data, "READ_DEVICE_CAPABILITIES");
	}

	
	@Override
	public void sendSetStandardMode(int standard_level) {
		// Clamps the level into 0..9 before storing and sending it. For example, 12 becomes 9 and
		// -3 becomes 0.
		final int level = Math.min(Math.max(standard_level, 0), 9);
		log.i("sendSetStandardMode", standard_level, level);

		synchronized (state) {
			// This value is kept until the SET_STANDARD_MODE response arrives; processPacket
			// copies it into standardLevel only on success. It is stored before the write, so
			// even a quick response finds it.
			state.pendingStandardLevel = level;
		}
		
		// Sends the clamped level, so the value the device receives and the value later copied
		// into standardLevel match.
		byte[] data = CPMCPWR_SetStandardModePacket.encodeRequest(level);
		executeWriteCommand(data, String.format("SET_STANDARD_MODE %d", level));
	}

	@Override
	public void sendSetErgMode(int watts) {
		log.i("sendSetErgMode", watts);
		
		// Watts are passed to the packet's encoder without clamping here.
		byte[] data = CPMCPWR_SetErgModePacket.encodeRequest(watts);
		executeWriteCommand(data, String.format("SET_ERG_MODE %d", watts));
	}

	public void sendFactoryCalibrateRequest(byte potTicks) {
		log.i("sendFactoryCalibrateRequest", potTicks);
		
		// Four bytes: the opcode, two fixed bytes, then potTicks as given.
		byte[] data = new byte[] { CPMCPW_Packet.CPMCPW_OpCode.FACTORY_CALIBRATE.getCode(), 
				-20, -1,
				potTicks, 
		}; 
		executeWriteCommand(data, "FACTORY_CALIBRATE");
	}

	@Override
	public void sendSetResistanceMode(float resistanceMode) {		
		log.i("sendSetResistanceMode", resistanceMode);

		// Clamps the fraction into [0, 1] and then inverts it, so 0 is sent as the largest value
		// and 1 as zero.
		if (resistanceMode < 0) 				resistanceMode = 0;
		else if (resistanceMode > 1) 		resistanceMode = 1;
		resistanceMode = 1 - resistanceMode;

		// Scales the inverted fraction onto 0..0x3FFF and truncates toward zero. For example, an
		// input of 0.25 becomes 0.75, and 0.75 * 16383 = 12287.25 gives 12287 (0x2FFF).
		int  resistance = WFUtility.USHORT((int)(resistanceMode * 0x3FFF));
		
		// Sent low byte first; with 12287 the bytes after the opcode are 0xFF then 0x2F.
		byte[] data = new byte[] { CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode(), (byte) resistance, (byte) (resistance >> 8) };
		
		executeWriteCommand(data, String.format("SET_RESISTANCE_MODE %f", resistanceMode));
	}

	@Override
	public void sendSetSimMode(float combinedWeight, float rollingResistance, float windResistance) {
		log.i("sendSetSimMode", combinedWeight, rollingResistance, windResistance);

		// Weight is scaled by 100 and both resistance coefficients by 1000, each cut to an int by
		// truncation. For example, combinedWeight 85.5 gives 8550 (0x2166).
		int  weight = WFUtility.USHORT((int)(combinedWeight * 100));
		int  crr = WFUtility.USHORT((int)(rollingResistance * 1000));
		int  cwa = WFUtility.USHORT((int)(windResistance * 1000));
		
		// Seven bytes: the opcode, then weight, crr and cwa as two bytes each, low byte first;
		// 8550 goes out as 0x66, 0x21.
		byte[] data = new byte[] {  CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode(), 
				(byte) weight, (byte) (weight >> 8), 
				(byte) crr, (byte) (crr >> 8),
				(byte) cwa, (byte) (cwa >> 8),
		};

		executeWriteCommand(data, String.format("SET_RESISTANCE_MODE %f %f %f", combinedWeight, rollingResistance, windResistance));
	}

	@Override
	public void sendSetGrade(float grade) {
		log.i("sendSetGrade", grade);
		
		// Clamps the grade into [-1, 1] before shifting it up by one so that the encoded value is
		// never negative.
		if (grade > 1) {
			grade = 1;
		}
		if (grade < -1) {
			grade = -1;
		}
		grade += 1;
		
		// grade is now in [0, 2], and half of 0x10000 per unit maps it onto a 16-bit range: -1
		// gives 0, 0 gives 32768 (0x8000), and 0.5 gives 1.5 * 32768 = 49152 (0xC000). +1 gives
		// 65536, which needs 17 bits, so it is sent as the top of the range, 65535 (0xFFFF).
		int slope = WFUtility.USHORT(Math.min((int) ( grade * 0x10000 / 2), 0xFFFF));

		// The 16-bit slope is sent low byte first; 0x8000 for a grade of 0 goes out as 0x00, 0x80.
		byte[] data = new byte[] { CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_GRADE.getCode(), (byte) slope, (byte) (slope >> 8) };
		
		executeWriteCommand(data, String.format("SET_GRADE %f", grade));
	}

	@Override
	public void sendSetSlope(float slope) {
		log.i("sendSetSlope", slope);
		
		// Slope encoding and any range checks belong to SetSlopePacket.encodeRequest, which takes
		// the same fixed argument as the read requests.
		byte[] data = CPMCPWR_SetSlopePacket.encodeRequest(slope, 64748);
		executeWriteCommand(data, String.format("SET_TEMP_SLOPE %f", slope));
	}

	@Override
	public void sendSetRollingResistance(float rollingResistance) {
		log.i("sendSetRollingResistence", rollingResistance);
		
		// Rolling resistance is scaled by 10000 here, unlike the 1000 used for crr in
		// sendSetSimMode, and the cast truncates, so 0.004 gives about 40.
		int crr = WFUtility.USHORT((int) (rollingResistance * 10000));

		byte[] data = new byte[] { CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_CRR.getCode(), (byte) crr, (byte) (crr >> 8) };
		executeWriteCommand(data, String.format("SET_ROLLING_RESISTANCE %f", rollingResistance));
	}

	@Override
	public void sendSetWindResistance(float windResistence) {
		log.i("sendSetWindResistence", windResistence);
		
		// Wind resistance, wind speed and wheel circumference are encoded entirely by their packet
		// classes; no clamping is done in this class.
		byte[] data = CPMCPWR_SetWindResistancePacket.encodeRequest(windResistence);
		executeWriteCommand(data, String.format("SET_WIND_RESISTANCE %f", windResistence));
	}

	@Override
	public void sendSetWindSpeed(float windSpeedMetersPerSecond) {
		log.i("sendSetWindSpeed", windSpeedMetersPerSecond);
		
		byte[] data = CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeedMetersPerSecond);
		executeWriteCommand(data, String.format("SET_WIND_SPEED %f", windSpeedMetersPerSecond));
	}

	@Override
	public void sendSetWheelCircumference(float wheelCircumferenceMM) {
		log.i("sendSetWheelCircumference", wheelCircumferenceMM);
		
		byte[] data = CPMCPWR_SetWheelCircumferencePacket.encodeRequest(wheelCircumferenceMM);
		executeWriteCommand(data, String.format("SET_WHEEL_CIRCUMFERENCE %f", wheelCircumferenceMM));
	}

	public void sendTestOptical() {
		log.i("sendTestOptical");
		
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_TEST_OP.getCode(), "TEST_OP");
	}

	@Override
	public void sendStartSpindown() {
		log.i("startSpindown");
		
		// Only asks the device to start; spindownInProgress changes when the INIT_SPINDOWN reply
		// arrives, not here.
		executeWriteCommand(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode(), "INIT_SPINDOWN");
	}
	
	//
	// Listener helper methods
	//

	private void notifyAssignDeviceInfoResponse(boolean success) {
		// Assign-device-info, ANT-radio and factory-calibrate results are only logged; no listener
		// callback exists for them in this class.
		log.i("notifyAssignDeviceInfoResponse", success);
	}

	private void notifyEnableAntRadioResponse(boolean success) {
		log.i("notifyEnableAntRadioResponse", success);
	}

	/**
	 * Every notify method here follows one pattern: log, return early when no listener is
	 * registered, copy the set under the lock, then post one Runnable that calls each listener.
	 */
	private void notifyReadAccelerometerResponse(final boolean success, final AccelerometerInfo info) {
		log.i("notifyReadAcceleromoterResponse", success, info);
		final Set<Listener> listeners;
		synchronized (state) {
			// With no listeners nothing is posted, so no callback is queued for a result that no
			// one would receive.
			if (state.listeners.isEmpty()) {
				return;
			}
			// The copy lets listeners add or remove themselves during a callback without changing
			// the set being iterated, and lets the callbacks run without holding the state lock.
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		// Listeners run later on mCallbackHandler's thread, not on the thread that delivered the
		// packet, so they must not assume the state lock is held.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetAccelerometerInfoResponse(success, info);
				}
			}
		});
	}

	private void notifyReadModeResponse(final boolean success, final BikeTrainerMode mode) {
		log.i("notifyReadModeResponse", success, mode);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetBikeTrainerModeResponse(success, mode);
				}
			}
		});
	}

	private void notifyReadCalibrationResponse(final boolean success, final CalibrationInfo info) {
		log.i("notifyReadCalibrationResponse", success, info);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetCalibrationInfoResponse(success, info);
				}
			}
		});
	}
	
	private void notifyReadDeviceInfoResponse(final boolean success, final BikeTrainer.DeviceInfo info) {
		log.i("notifyReadDeviceInfoResponse", success, info);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetDeviceInfoResponse(success, info);
				}
			}
		});
	}

	private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int capabilities) {
		log.i("notifyReadDeviceCapabilitiesResponse", success, capabilities);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetDeviceCapabilitiesResponse(success, capabilities);
				}
			}
		});
	}

	/**
	 * Logs only; the strain ticks reach callers through getFactoryCalibrateStrainTicks instead of
	 * a callback.
	 */
	private void notifyFactoryCalibrateResponse(boolean success, int strainTicks) {
		log.i("notifyFactoryCalibrateResponse", success, strainTicks);
	}

	private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
		log.i("notifyReadTemperatureResponse", success, temperature);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onGetTemperatureResponse(success, temperature);
				}
			}
		});
	}
	
	/**
	 * Shared by the ERG, resistance, sim and standard replies; a null mode means the switch
	 * failed.
	 */
	private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
		log.i("notifySetBikeTrainerModeResponse", success, mode);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetBikeTrainerModeResponse(success, mode);
				}
			}
		});
	}

	private void notifySetTempSlopeResponse(final boolean success) {
		log.i("notifySetTempSlopeResponse", success);
		final Set<Listener> listeners;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}
			
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetTempSlopeResponse(success);
				}
			}
		});
	}
	
	private void notifySetSlopeResponse(final boolean success) {
		log.i("notifySetSlopeResponse", success);
		final Set<Listener> listeners;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}
			
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetSlopeResponse(success);
				}
			}
		});
	}
	
	private void notifySetGradeResponse(final boolean success) {
		log.i("notifySetGradeResponse", success);

		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetGradeResponse(success);
				}
			}
		});
	}
	
	private void notifySetRollingResistanceResponse(final boolean success) {
		log.i("notifySetRollingResistanceResponse", success);

		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetRollingResistanceResponse(success);
				}
			}
		});
	}

	private void notifySetWindResistanceResponse(final boolean success) {
		log.i("notifySetWindResistanceResponse", success);

		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetWindResistanceResponse(success);
				}
			}
		});
	}

	private void notifySetWindSpeedResponse(final boolean success) {
		log.i("notifySetWindSpeedResponse", success);

		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetWindSpeedResponse(success);
				}
			}
		});
	}

	private void notifySetWheelCircumferenceResponse(final boolean success) {
		log.i("notifySetWheelCircumferenceResponse", success);

		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSetWheelCircumferenceResponse(success);
				}
			}
		});
	}
	
	private void notifyTestOpticalResponse(final boolean success) {
		log.i("notifyTestOpticalResponse", success);
		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onTestOpticalResponse(success);
				}
			}
		});
	}
		
	/**
	 * Posted only after processPacket has already set spindownInProgress to true.
	 */
	private void notifySpindownStarted() {
		log.i("notifySpindownStarted");
		final Set<Listener> listeners;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSpindownStarted();
				}
			}
		});
	}

	/**
	 * Posted after spindownInProgress has been set to false.
	 */
	private void notifySpindownFailed() {
		log.i("notifySpindownFailed");
		final Set<Listener> listeners;
		
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onSpindownFailed();
				}
			}
		});
	}

	
	private void notifySpindownComplete(final SpinDownResult result) {
		log.i("notifySpindownComplete", result);
		
		// The capability is looked up outside the state lock. Without the DeviceInfo capability
		// listeners are still told, but no analytics event or form submission happens.
		final com.ralrevio.connector.capabilities.DeviceInfo deviceInfoCapability = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
				.getCurrentCapability(Capability.CapabilityType.DeviceInfo);
		
		final Set<Listener> listeners;
		
		// This early return also skips the analytics event and form submission, so both happen
		// only when at least one listener is registered.
		synchronized (state) {
			if (state.listeners.isEmpty()) {
				return;
			}
			listeners = new HashSet<BikeTrainer.Listener>(state.listeners);
		}
		
		// Analytics and the form submission run on the callback thread before any listener is
		// called.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (deviceInfoCapability != null) {
					// The spindown time is cast to long for the analytics call, so any fraction is
					// dropped there, while the form gets the time unchanged.
					GoogleAnalytics.spindownComplete(context, getObserver().getName(), (long) result.getTime());
					
					String sn = deviceInfoCapability.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
					String rev = deviceInfoCapability.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
					// A missing serial number or firmware revision is sent as "?" so that the form
					// submission still goes ahead.
					KICKRSpindownFormSubmitter.submitSpindownForm(getObserver().getName(), sn != null ? sn : "?", result.getTime(), result.getTemp(), result.getOffset(), rev != null ? rev : "?");
				} else {
					log.e("notifySpindownComplete DeviceInfo capability not found. Cannot submit results");
				}
				
				// Listeners are told whether or not the capability was found; each gets the same
				// result object that is cached in state.
				for (Listener listener : listeners) {
					listener.onSpindownComplete(result);
				}
			}
		});
	}
}
