/*
 * Decides whether a region change may proceed, checking in order: unchanged, busy when active or
 * in phase 1 or 3, expired tier, standard tier not yet upgraded, and otherwise allowed.
 */
package com.lorbetro.stability;

final class RegionPolicy {
    enum Gate { UNCHANGED, BUSY, EXPIRED, UPGRADE, ALLOW }

    static Gate check(String tier, int phase, boolean active, boolean unchanged,
            boolean upgraded) {
        if (unchanged) return Gate.UNCHANGED;
        if (active || phase == 1 || phase == 3) return Gate.BUSY;
        if ("expired".equals(tier)) return Gate.EXPIRED;
        if ("standard".equals(tier) && !upgraded) return Gate.UPGRADE;
        return Gate.ALLOW;
    }
}
