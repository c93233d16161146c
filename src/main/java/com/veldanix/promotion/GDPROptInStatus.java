/*
 * Consent states, each with a fixed integer code that GetValue returns; the codes are 0, 1 and 2
 * in declaration order.
 */
package com.veldanix.promotion;

public enum GDPROptInStatus {
    GDPR_FIRST_LAUNCH(0),
    GDPR_ACCEPTED(1),
    GDPR_REFUSED(2);

    private final int value;

    GDPROptInStatus(int _value) { value = _value; }

    public int GetValue() { return value; }
}
