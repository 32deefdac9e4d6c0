/*
 * Maps an advertised device name to a product type by testing it against each constant's regular
 * expressions, and records which capabilities each product supports. fromName scans the constants
 * in declaration order and returns the first match, falling back to UNKNOWN for a null or
 * unmatched name.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public enum ProductType {
    /**
     * String.matches requires the whole name to match, so a trailing .* is what admits suffixes:
     * "Wahoo HRM v2" matches here.
     */
    WAHOO_BLUEHR("\\AWahoo HRM.*", CapabilityType.Heartrate, CapabilityType.FirmwareRevision),
    WAHOO_BLUESC("\\AWahoo BlueSC.*", CapabilityType.CrankRevs, CapabilityType.WheelRevs, CapabilityType.FirmwareRevision),
    /**
     * Because the pattern ends right after TICKR, "TICKR RUN" fails here and falls through to
     * WAHOO_TICKR_RUN.
     */
    WAHOO_TICKR("\\ATICKR\\z", CapabilityType.Heartrate, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),
    WAHOO_TICKR_RUN("\\ATICKR RUN\\z", CapabilityType.Heartrate, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),
    WAHOO_TICKR_X("\\ATICKR X\\z", CapabilityType.Heartrate, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),
    WAHOO_KICKR("\\AWahoo KICKR\\z", CapabilityType.WheelRevs, CapabilityType.BikePower, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),
    WAHOO_RPM("\\AWahoo Cadence Pod\\z", CapabilityType.CrankRevs, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),
    WAHOO_RFLKT("\\ARFLKT\\z", CapabilityType.Rflkt, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),
    WAHOO_RFLKT_PLUS("\\ARFLKT\\+\\z", CapabilityType.Rflkt, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),
    WAHOO_BALANCE("\\AWahoo Scale.*"),

    // Magellan
    MAGELLAN_ECHO("\\AEcho\\z", CapabilityType.Rflkt),
    
    // Casio
    CASIO_STB1000("\\ACASIO STB-1000 \\z"),

    // Stages
    STAGES_POWER("stages_power_meter", CapabilityType.CrankRevs, CapabilityType.BikePower, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),

    // Cycleops
    CYCLEOPS_POWERCAL("\\APowerCal\\z"),
    CYCLEOPS_POWERTAP("\\Apowertap\\z"),

    // Kinetic
    KINETIC_IN_RIDE("\\AInRide by Wahoo\\z"),

    // Mio
    MIO_GLOBAL_ALPHA(new String[] {"\\AALPHA\\z", "\\AMIO GLOBAL\\z"}),

    // Polar
    POLAR_RUN("\\APolar RUN [0-9]{8}\\z", CapabilityType.Heartrate),
    
    // Beets
    BEETS_BLU("\\ABeets BLU HRM1\\z", CapabilityType.Heartrate),
    
    // CatEye
    CATEYE_HR("\\ACATEYE_HRM\\z", CapabilityType.Heartrate),
    CATEYE_CSC("\\ACATEYE_CSC\\z"),
    
    // miCoach
    MI_COACH_HRM("\\AmiCoach HRM\\z", CapabilityType.Heartrate),
    
    // PowerBeam Pro
    POWER_BEAM_PRO_BT("\\Apowerbeam\\z"),
    
    // Pear HRM
    PEAR_HRM(new String[] {"\\APEAR V1.7\\z", "\\APEAR V3.0\\z"}),
    
    // Viiiiva
    _4iiiiViiiiva("\\AViiiiva[0-9A-F]{4}\\z"),
    
    // Scosche
    SCOSCHE_SPEED_CADENCE("\\AScosche BlueSC", CapabilityType.CrankRevs, CapabilityType.WheelRevs),
    /**
     * With no trailing .*, only the exact name "Scosche HRM" matches, since matching covers the
     * whole string.
     */
    SCOSCHE_HRM("\\AScosche HRM", CapabilityType.Heartrate),
    
    // SleepRate
    SLEEP_RATE_HR("\\ASleepRate BLE v1.2\\z", CapabilityType.Heartrate),
    SMART_EASE_HR("\\ASmart Ease HR Strap\\z", CapabilityType.Heartrate),

    SPREE_FITNESS_MONITOR("\\ASpree\\z"),
    
    NORDIC_DFU_MODE("\\ADFU\\z"),
    
    // Unknown device
    UNKNOWN("");
    
    /**
     * Cached once so each lookup avoids the array copy that values() makes.
     */
    private final static ProductType[] ALL = ProductType.values(); 
    
    /**
     * Alternative name patterns; a match on any one selects this constant.
     */
    private final String regexes[];

    private final Set<CapabilityType> capabilities;
    
    /**
     * Varargs are copied into a set, so repeated capabilities collapse and a constant listing none
     * gets an empty set.
     */
    ProductType(String regex, CapabilityType... capabilities) {
        this.regexes = new String[] { regex };
        this.capabilities = new HashSet<>(Arrays.asList(capabilities));
    }
    
    ProductType(String[] regexes, CapabilityType... capabilities) {
        this.regexes = regexes;
        this.capabilities = new HashSet<>(Arrays.asList(capabilities));
    }

    /**
     * Returns a fresh copy, so callers cannot change the constant's own set.
     */
    public Collection<CapabilityType> getCapabilities() {
        return new HashSet<>(capabilities);
    }

    public boolean hasCapability(CapabilityType capabilityType) {
        return capabilities.contains(capabilityType);
    }
    
    /**
     * Earlier constants win when more than one pattern matches, so declaration order decides ties.
     */
    public static ProductType fromName(String name) {
        if (name != null) {
            for (ProductType pt : ALL) {
                // UNKNOWN is skipped so it is reached only through the fallback below.
                if (pt != UNKNOWN) {
                    for (String regex : pt.regexes) {
                        if (name.matches(regex)) {
                            return pt;
                        }
                    }
                }
            }
        }
        // Reached for null input or when no pattern matched.
        return ProductType.UNKNOWN;
    }
}
