/*
 * Adds nothing to CrankWheelRevsHelper; it only gives that characteristic's helper its own type.
 */
package com.ralrevio.connector.conn.characteristics;

/**
 * Understands the Cycling Speed and Cadence Measurement characteristic: crank and wheel
 * revolutions, handled by CrankWheelRevsHelper.
 */
public class CSCM_Helper extends CrankWheelRevsHelper {

    public CSCM_Helper(Observer observer) {
        super(observer);
    }
}
