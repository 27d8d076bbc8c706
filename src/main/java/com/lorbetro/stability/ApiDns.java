/*
 * Picks one public IP address for a host named in a policy JSON, using HTTPS lookup endpoints.
 * Answers are kept in memory and in SharedPreferences under "dns." plus the host. resolve reuses a
 * stored record while it is fresh; otherwise it asks at most two sources within a 2.8 s budget,
 * and an empty string means no address. A per-host running set and a 30 s retry mark stop
 * overlapping or repeated lookups. failed moves a per-host index so that select rotates through
 * the stored addresses, and the shared maps are touched only under the instance lock while network
 * calls run outside it.
 */
package com.lorbetro.stability;

import android.content.SharedPreferences;
import android.net.Network;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiDns {
    /**
     * Lets the caller supply the connection for a given Network and URL.
     */
    interface Opener { HttpsURLConnection open(Network n, URL u) throws Exception; }
    private final SharedPreferences prefs;
    private final Map<String, JSONObject> cache = new HashMap<>();
    private final Map<String, Long> retryAt = new HashMap<>();
    private final Map<String, Integer> position = new HashMap<>();
    private final Set<String> running = new HashSet<>();

    ApiDns(SharedPreferences prefs) { this.prefs = prefs; }

    /**
     * Only numeric IPv4 or IPv6 literals pass the regex, so getByName parses the text and never
     * looks up a name. Wildcard, loopback, link-local, site-local and multicast addresses return
     * false, and so does any parse error.
     */
    static boolean publicAddress(String value) {
        try {
            if (!value.matches("[0-9.]+|[0-9a-fA-F:]+")) return false;
            InetAddress a = InetAddress.getByName(value);
            byte[] b = a.getAddress();
            if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress() || a.isMulticastAddress()) return false;
            // A first byte of 0xfc or 0xfd marks the fc00::/7 unique-local IPv6 range.
            if (b.length == 16 && (b[0] & 0xfe) == 0xfc) return false;
            return b.length == 4 || b.length == 16;
        } catch (Exception e) { return false; }
    }

    String resolve(String host, JSONObject policy, Network network, Opener opener) {
        if (policy == null || !policy.optBoolean("enabled")) return "";
        JSONArray hosts = policy.optJSONArray("hosts");
        JSONArray sources = policy.optJSONArray("sources");
        if (hosts == null || sources == null) return "";
        boolean managed = false;
        for (int i=0;i<hosts.length();i++) if (host.equals(hosts.optString(i))) managed = true;
        if (!managed) return "";
        long now = System.currentTimeMillis();
        synchronized(this) {
            JSONObject cached = cache.get(host);
            if (cached == null) { try { cached = new JSONObject(prefs.getString("dns." + host, "{}")); } catch (Exception ignored) {} }
            // A stored expiry more than 600 s ahead is not trusted, matching the 600 s TTL cap
            // used when records are written. The record must also hold 1 to 8 addresses, all
            // public.
            if (cached != null && cached.optLong("expires_at") > now && cached.optLong("expires_at") <= now + 600_000) {
                try { JSONArray found=cached.getJSONArray("ips"); boolean ok=found.length()>0&&found.length()<=8; for(int i=0;i<found.length();i++) ok &= publicAddress(found.getString(i)); if(ok){ cache.put(host, cached); return select(host,cached);} } catch (Exception ignored) {}
            }
            // Returns "" instead of waiting when another thread is already resolving this host or
            // the 30 s mark set below has not passed. Only a successful lookup clears that mark.
            if (running.contains(host) || retryAt.containsKey(host) && retryAt.get(host) > now) return "";
            running.add(host); retryAt.put(host, now + 30000);
        }
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the budget.
        long budget = SystemClock.elapsedRealtime() + 2800;
        try {
            for (int i=0; i<Math.min(2, sources.length()) && SystemClock.elapsedRealtime()<budget; i++) {
                HttpsURLConnection conn = null; ScheduledFuture<?> grace=null;
                try {
                    URL template=new URL(sources.getString(i));
                    // A source must be https with exactly this path and no user info, query or
                    // fragment, so that appending "?name=" yields a well-formed query.
                    if(!template.getProtocol().equals("https")||template.getUserInfo()!=null||
                       template.getQuery()!=null||template.getRef()!=null||
                       !template.getPath().equals("/api/app/v1/transport/resolve"))
                        continue;
                    conn=opener.open(network,new URL(template+"?name="+URLEncoder.encode(host,"UTF-8")+"&type=A"));
                    // The floor of 1 ms keeps a used-up budget from becoming a timeout of 0, which
                    // means wait forever.
                    int remaining=(int)Math.max(1,budget-SystemClock.elapsedRealtime());
                    conn.setConnectTimeout(Math.min(1200, remaining)); conn.setReadTimeout(Math.min(1500, remaining));
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("Accept","application/json"); grace=ApiTransport.deadline(conn,budget);
                    if(conn.getResponseCode()!=200) continue; JSONObject out; try(InputStream in=conn.getInputStream()){ out=new JSONObject(SessionStore.read(in,32768)); }
                        // The answer must echo the requested name and type A and carry 1 to 8
                        // addresses.
                        if(!host.equals(out.optString("name"))||!out.optString("type").equals("A")) continue; JSONArray ips=out.getJSONArray("ips"); if(ips.length()<1||ips.length()>8) continue;
                        boolean ok=true; for(int j=0;j<ips.length();j++) ok&=publicAddress(ips.getString(j)); if(!ok) continue;
                        // The TTL is clamped to 0..600 s. For example, a TTL of 3600 expires
                        // 600000 ms later, while a TTL of 0 yields a record that is never reused
                        // because its expiry is not after now.
                        long ttl=Math.max(0,Math.min(600,out.getLong("ttl"))); JSONObject next=new JSONObject().put("ips",ips).put("expires_at",System.currentTimeMillis()+ttl*1000);
                        synchronized(this){cache.put(host,next);prefs.edit().putString("dns."+host,next.toString()).apply();retryAt.remove(host);return select(host,next);}
                } catch (Exception ignored) {} finally { if(grace!=null)grace.cancel(false); if(conn!=null)conn.disconnect(); }
            }
        } finally { synchronized(this){running.remove(host);} }
        return "";
    }
    /**
     * Indexes by the host's failure count modulo the address count: 3 addresses after 4 failures
     * gives index 1.
     */
    private String select(String host, JSONObject record) throws Exception { JSONArray ips=record.getJSONArray("ips"); if(ips.length()==0)return""; int start=position.containsKey(host)?position.get(host):0; return ips.getString(start%ips.length()); }
    synchronized void failed(String host) { position.put(host, position.containsKey(host)?position.get(host)+1:1); }
}
