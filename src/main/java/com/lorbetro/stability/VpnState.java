/*
 * Holds integer VPN state codes and a `CHANGED` name string. `fromPhase` maps phase text to those
 * codes: "reconnecting" becomes CONNECTING, "error" becomes DISCONNECTED, and null or unrecognised
 * phases give UNKNOWN.
 */
package com.lorbetro.stability;

final class VpnState {
    static final String CHANGED = "com.lorbetro.stability.STATE_CHANGED";
    static final int UNKNOWN = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int DISCONNECTING = 3;
    static final int DISCONNECTED = 4;

    private VpnState() {
    }

    static int fromPhase(String phase) {
        if ("connected".equals(phase)) {
            return CONNECTED;
        }
        if ("connecting".equals(phase) || "reconnecting".equals(phase)) {
            return CONNECTING;
        }
        if ("stopping".equals(phase)) {
            return DISCONNECTING;
        }
        if ("idle".equals(phase) || "error".equals(phase)) {
            return DISCONNECTED;
        }
        return UNKNOWN;
    }
}
