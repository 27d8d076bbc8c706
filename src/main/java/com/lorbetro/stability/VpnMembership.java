/*
 * Classifies VPN info by its "edate" seconds: missing, null, non-numeric or negative gives
 * UNKNOWN, zero gives UNOPENED, later than `nowSeconds` gives ACTIVE, otherwise EXPIRED (a value
 * equal to now counts as expired).
 */
package com.lorbetro.stability;

import org.json.JSONObject;

final class VpnMembership {
    static State state(JSONObject vpnInfo, long nowSeconds) {
        if (vpnInfo == null || !vpnInfo.has("edate") ||
                vpnInfo.isNull("edate")) {
            return State.UNKNOWN;
        }
        long edate = vpnInfo.optLong("edate", -1);
        if (edate < 0) {
            return State.UNKNOWN;
        }
        if (edate == 0) {
            return State.UNOPENED;
        }
        return edate > nowSeconds ? State.ACTIVE : State.EXPIRED;
    }

    enum State {
        UNKNOWN,
        ACTIVE,
        UNOPENED,
        EXPIRED
    }
}
