package com.lorbetro.stability;

public final class RelayVpnService extends android.net.VpnService {}
