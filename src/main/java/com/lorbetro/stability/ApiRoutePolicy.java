/*
 * Sorts requests into categories, decides whether a request may be replayed, and tracks health for
 * each host and route. Health records are keyed by host and route, created on first lookup, reset
 * by success and held back by failure. order then lists the routes that are free to try, the most
 * recently successful first.
 */
package com.lorbetro.stability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ApiRoutePolicy {
    /**
     * failures is capped at 10; retryAt is the epoch millisecond before which the route is held;
     * lastSuccess is the time of the last success.
     */
    static final class Health { int failures; long retryAt; long lastSuccess; }
    private final Map<String, Health> health = new HashMap<>();
    /**
     * && binds tighter than ||, so the session and refresh APIs are "init" for any method, and the
     * bill/google API is "purchase" for any method.
     */
    static String classify(String method, String api) {
        if (method.equals("POST") && api.equals("app36/device") || api.equals("api/app/v1/device/session") || api.equals("api/app/v1/auth/refresh")) return "init";
        if (method.equals("PUT") && api.startsWith("app36/services/bill/") || api.equals("app36/services/bill/google")) return "purchase";
        return "general";
    }
    static boolean replaySafe(String method, String api, String idempotencyKey) {
        if (method.equals("GET") || method.equals("HEAD")) return true;
        // A request sent with an Idempotency-Key counts as replay-safe: the server answers a
        // repeat with the first answer.
        if (!idempotencyKey.isEmpty()) return true;
        return method.equals("POST") && (api.equals("app36/device") || api.equals("api/app/v1/auth/refresh") || api.equals("api/app/v1/device/session") || api.equals("api/app/v1/tunnel-sessions") || api.matches("api/app/v1/tunnel-sessions/[^/]+/credentials"));
    }
    static boolean retryStatus(int code) { return code==502 || code==503 || code==504; }
    /**
     * Creates and stores an empty record on first use, so callers never receive null.
     */
    synchronized Health state(String host, String api) { String key=host+"|"+api; Health value=health.get(key); if(value==null){value=new Health();health.put(key,value);} return value; }
    synchronized void success(String host, String api, long now) { Health value=state(host,api); value.failures=0; value.retryAt=0; value.lastSuccess=now; }
    /**
     * Backoff starts at 15 s and doubles per failure: 15, 30, 60, 120, 240 s. From the sixth
     * failure on it is capped at 300 s.
     */
    synchronized void failure(String host, String api, long now) { Health value=state(host,api); value.failures=Math.min(10,value.failures+1); long delay=15000L<<Math.min(5,value.failures-1); value.retryAt=now+Math.min(300000L,delay); }
    synchronized List<String> order(String host, List<String> routes, long now) {
        List<String> ready=new ArrayList<>(); List<String> deferred=new ArrayList<>();
        for(String route:routes) (state(host,route).retryAt<=now?ready:deferred).add(route);
        // Ready routes sort by newest success first, so routes that have never succeeded
        // (lastSuccess 0) go last. Held routes sort by the earliest end of their hold.
        Collections.sort(ready,(left,right)->Long.compare(state(host,right).lastSuccess,state(host,left).lastSuccess));
        Collections.sort(deferred,(left,right)->Long.compare(state(host,left).retryAt,state(host,right).retryAt));
        // When every route is on hold, still offer the one whose hold ends first.
        if (ready.isEmpty() && !deferred.isEmpty()) ready.add(deferred.get(0));
        return ready;
    }
}
