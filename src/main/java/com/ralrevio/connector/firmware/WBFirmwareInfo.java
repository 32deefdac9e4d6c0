/*
 * Holds a firmware version as public char fields and formats it as a dotted string.
 */
package com.ralrevio.connector.firmware;

public class WBFirmwareInfo {
    public char ucMajor;
    public char ucMinor;
    public char ucBuild;
    public char ucVendor;
    public char chFormat;
    
    @Override
    public String toString() {
        // Concatenates the char values as characters, in the order major, minor, build, format.
        // ucVendor is left out.
        return ucMajor + "." + ucMinor + "." + ucBuild + "." + chFormat;
    }
    
    /**
     * @return version string in Major.Minor.Build.Format form
     */
    public String versionString() {
        return this.toString();
    }
    
    public WBFirmwareInfo(char format) {
        this();
        this.chFormat = format;
    }

    public WBFirmwareInfo() {
    }
}
