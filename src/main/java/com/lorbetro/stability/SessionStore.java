/*
 * Keeps one JSON report of the current VPN session (phase, counters, probes, traffic rates, logs)
 * and writes it atomically to latest-report.json. It also builds the tunnel configuration from a
 * base config plus the saved line, region and proxy-all choices. In a process where
 * ProxyBridge.owner is false, most methods pass their call by name to ProxyBridge.store and return
 * its result, so the owner process holds the live report and changes the settings. Config flows
 * through readBaseConfig, then readPreparedConfig, then configure, which records a summary rather
 * than the config itself. Session calls run begin, then phase changes, then stats, probe and log
 * updates; snapshot derives elapsed times and persist saves a trimmed copy.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance is reached through get; the report fields below are guarded by its monitor,
 * and the synchronized methods and blocks lock on it.
 */
final class SessionStore {
  /**
   * Recorded as core version only where callers use it; APP_VERSION is written into every fresh or
   * restored report.
   */
  static final String CORE_VERSION = "0.18.2";
  static final String APP_VERSION = "1.5.90";
  /**
   * Created lazily by get and kept for the life of the process.
   */
  private static SessionStore instance;
  private final AtomicFile file;
  final Context context;
  /**
   * Holds the report itself; snapshot adds logs and derived values to a copy, so data never stores
   * the logs array.
   */
  private JSONObject data = new JSONObject();
  /**
   * Kept apart from data and capped at the newest 500 entries by log.
   */
  private JSONArray logs = new JSONArray();
  /**
   * Set by configure from the config's token field and used by clean to redact it; empty means
   * nothing is redacted.
   */
  private String token = "";
  /**
   * sessionAt and connectedAt are elapsedRealtime marks, with 0 meaning unset; the sample fields
   * hold the previous stats reading used to compute rates.
   */
  private long sessionAt, connectedAt, sampleAt, sampleUp, sampleDown;
  // 保留当前会话内已经完成统计的核心累计，新建核心时不把上传、下载总量清空。
  private long baseUp, baseDown, sumUp, sumDown;
  /**
   * True when the restored report ended in a phase other than idle or error; begin copies it into
   * the new session and resets it.
   */
  private boolean recovered;

  /**
   * Stores the application context, so the singleton holds no reference to the caller's Activity
   * or Service.
   */
  synchronized static SessionStore get(Context c) {
    if (instance == null) instance = new SessionStore(c.getApplicationContext());
    return instance;
  }

  /**
   * Non-owner instances skip all loading and keep an empty report, since their calls are passed on
   * to the owner.
   */
  private SessionStore(Context c) {
    context = c;
    prefs = ProxyBridge.preferences(c, "settings");
    file = new AtomicFile(new File(c.getFilesDir(), "latest-report.json"));
    // Any failure here (no file, bad JSON, over 2 MiB) falls to the catch, which just resets phase
    // and detail on an empty report.
    if (ProxyBridge.owner) {
      try (InputStream input = file.openRead()) {
        data = new JSONObject(read(input, 2 * 1024 * 1024));
        logs = data.optJSONArray("logs");
        if (logs == null) logs = new JSONArray();
        String oldPhase = data.optString("phase", "idle");
        // A saved phase such as connecting or connected means the process ended mid-session, so
        // the report is marked as interrupted.
        recovered = !oldPhase.equals("idle") && !oldPhase.equals("error");
        set("phase", "idle");
        set("detail", recovered ? "上次进程已结束，可重新连接" : "准备好后连接节点");
        set("interrupted_session", recovered);
        set("download_bps", 0); set("upload_bps", 0); set("active", 0);
        set("monitor_running", false);
      } catch (Exception ignored) { set("phase", "idle"); set("detail", "准备好后连接节点"); }
      set("service_state", VpnState.DISCONNECTED); set("core_state", "stopped");
      set("app_version", APP_VERSION);
      // A selection change still pending from a dead process is closed as failed; selectionResult
      // also persists and broadcasts the change.
      JSONObject pending = data.optJSONObject("selection_change");
      if (pending != null && pending.optString("status").equals("pending")) {
        selectionResult(pending.optString("id"), pending.optString("kind"),
            "failed", "上次切换已中断，保留原选择", null);
      }
      try {
        // && binds tighter than ||, so this configures when neither managed mode is on, or when a
        // tunnel_config is already stored; managed mode with no stored config skips configuring.
        if (!ManagedBusiness.enabled(c) && !ManagedBusiness.managedOnly(c) || !BusinessSession.get(c).string("tunnel_config").isEmpty()) {
          configure(readConfig());
        }
      } catch (Exception e) { log("error", "读取配置失败：" + e.getMessage()); }
    }
  }

  /**
   * Holds selected_line, selected_country and proxy_all; both absent and empty mean automatic
   * selection in most checks.
   */
  final SharedPreferences prefs;

  /**
   * Discards the JSONException that put raises for a null key or a non-finite number, so report
   * updates never throw.
   */
  private void set(String key, Object value) { try { data.put(key, value); } catch (JSONException ignored) {} }

  /**
   * Checks the limit before each write, so the buffer never exceeds limit bytes; with limit
   * 1048576 and 1046000 already read, a 4096-byte chunk throws. Bytes are decoded as UTF-8 only at
   * the end.
   */
  static String read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int size; (size = input.read(buffer)) != -1;) {
      if (output.size() + size > limit) throw new IOException("文件过大");
      output.write(buffer, 0, size);
    }
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Managed mode uses the backend-supplied tunnel_config only; managed-only mode without it
   * refuses; otherwise an imported file is used, or the bundled asset.
   */
  private String readBaseConfig() throws Exception {
    if (ManagedBusiness.enabled(context)) {
      String config = BusinessSession.get(context).string("tunnel_config");
      if (config.isEmpty()) throw new IOException("请登录并连接后台获取节点");
      return config;
    }
    if (ManagedBusiness.managedOnly(context))
      throw new IOException("节点需由正式后台授权下发，请先配置后台。");
    // An imported client.json in the files directory takes precedence over the asset of the same
    // name.
    File imported = new File(context.getFilesDir(), "client.json");
    try (InputStream input = imported.isFile() ? new FileInputStream(imported)
        : context.getAssets().open("client.json")) { return read(input, 1024 * 1024); }
  }

  synchronized String readConfig() throws Exception { return readConfig(null, null, null); }

  synchronized String readConfig(String lineId, Boolean proxyAll) throws Exception {
    // 指定线路时清空地区；传 null 才表示读取已保存的地区选择。
    return readConfig(lineId, proxyAll, lineId == null ? null : "");
  }

  /**
   * A null argument means use the saved preference; the prepared string is only returned, and the
   * caller decides whether to configure it.
   */
  synchronized String readConfig(String lineId, Boolean proxyAll, String countryCode)
      throws Exception {
    if (!ProxyBridge.owner)
      return (String) ProxyBridge.store(context, "readConfig", lineId, proxyAll, countryCode);
    return readPreparedConfig(readBaseConfig(), lineId, proxyAll, countryCode);
  }

  /**
   * Filters the node list to the chosen region or line, sets proxy_all and may add fallback CIDRs;
   * rawConfig itself is not changed, since it is parsed into a new object.
   */
  synchronized String readPreparedConfig(String rawConfig, String lineId, Boolean proxyAll,
      String countryCode) throws Exception {
    JSONObject config = new JSONObject(rawConfig);
    String selected = lineId != null ? lineId : prefs.getString("selected_line", "");
    String country = countryCode != null ? countryCode : prefs.getString("selected_country", "");
    // 即使没有固定线路，也把选中的地区传进核心。
    JSONObject discovery = config.optJSONObject("discovery");
    // The region code is written only when given explicitly or when a region key was ever saved;
    // an empty choice becomes "00", so a saved empty string still sends "00".
    if (discovery != null && (countryCode != null || prefs.contains("selected_country")))
      discovery.put("server_country_code",
          country.isEmpty() ? "00" : country.toUpperCase(Locale.ROOT));
    // Managed mode with a region keeps only nodes whose normalized country code matches, so a
    // saved line is ignored there.
    if (ManagedBusiness.enabled(context) && !country.isEmpty()) {
      // 企业模式只把当前地区的节点放进核心配置。
      JSONArray sourceNodes = lineSource(config), regionNodes = new JSONArray();
      for (int i = 0; i < sourceNodes.length(); i++) {
        JSONObject node = sourceNodes.getJSONObject(i);
        if (RegionCatalog.code(country).equals(RegionCatalog.code(node.optString("country_code"))))
          regionNodes.put(node);
      }
      if (regionNodes.length() == 0)
        throw new IOException("所选地区当前没有可用节点，请刷新地区列表");
      setLineSource(config, regionNodes);
    } else if (!selected.isEmpty()) {
      JSONArray sourceNodes = lineSource(config), selectedNodes = new JSONArray();
      JSONObject selectedNode = null;
      for (int i = 0; i < sourceNodes.length(); i++) {
        if (selected.equals(sourceNodes.getJSONObject(i).optString("url"))) {
          selectedNode = sourceNodes.getJSONObject(i); break;
        }
      }
      // A line passed in explicitly must exist, but a stale saved one is dropped from prefs along
      // with the region, and all nodes are kept.
      if (selectedNode == null) {
        if (lineId != null) throw new IOException("这条线路已不在当前配置中");
        prefs.edit().remove("selected_line").remove("selected_country").apply();
      } else {
        // With a region, every node in that country (case-insensitive) is kept; for example a JP
        // line among three JP nodes yields all three. If none match, only the chosen node is used.
        if (!country.isEmpty()) {
          // 把同地区的全部线路交给核心。
          for (int i = 0; i < sourceNodes.length(); i++) {
            JSONObject node = sourceNodes.getJSONObject(i);
            if (country.equalsIgnoreCase(node.optString("country_code")))
              selectedNodes.put(node);
          }
        }
        if (selectedNodes.length() == 0) selectedNodes.put(selectedNode);
        setLineSource(config, selectedNodes);
      }
    }
    // Precedence is the proxyAll argument, then the saved preference, then the config's own
    // proxy_all, then false.
    boolean global = proxyAll != null ? proxyAll : prefs.getBoolean("proxy_all", config.optBoolean("proxy_all", false));
    config.put("proxy_all", global);
    // 智能分流且配置未带回退网段时，注入内置的中国 IPv4 网段。
    JSONObject dns = config.optJSONObject("dns");
    // Bundled CN IPv4 ranges are added only for rule-based routing, with a dns block and the
    // falcon-observed wire protocol.
    if (!global && dns != null
        && "falcon-observed".equals(config.optString("wire_protocol"))) {
      JSONObject rules = dns.optJSONObject("rules");
      if (rules == null) rules = new JSONObject();
      JSONArray cidrs = rules.optJSONArray("country_cidrs");
      // Ranges already present in the config are left untouched; the asset is read only when the
      // list is missing or empty.
      if (cidrs == null || cidrs.length() == 0) {
        try (InputStream input = context.getAssets().open("cn-ipv4.json")) {
          rules.put("country_cidrs",
              new JSONObject(read(input, 1024 * 1024)).getJSONArray("country_cidrs"));
        }
        dns.put("rules", rules);
      }
    }
    return config.toString();
  }

  /**
   * Writes to the same place lineSource reads from, so a seeds-based config keeps its seeds form.
   */
  private void setLineSource(JSONObject config, JSONArray nodes) throws JSONException {
    JSONObject discovery = config.optJSONObject("discovery");
    JSONArray seeds = discovery == null ? null : discovery.optJSONArray("seeds");
    if (seeds != null && seeds.length() > 0) discovery.put("seeds", nodes);
    else config.put("nodes", nodes);
  }

  /**
   * Returns the live array inside config, not a copy: non-empty discovery seeds first, then nodes,
   * else a new empty array.
   */
  private JSONArray lineSource(JSONObject config) {
    JSONObject discovery = config.optJSONObject("discovery");
    JSONArray seeds = discovery == null ? null : discovery.optJSONArray("seeds");
    if (seeds != null && seeds.length() > 0) return seeds;
    JSONArray nodes = config.optJSONArray("nodes");
    return nodes == null ? new JSONArray() : nodes;
  }

  /**
   * Builds the display list from the unfiltered base config; each line id is the node url, and a
   * missing port shows as 443.
   */
  synchronized JSONArray lines() throws Exception {
    if (!ProxyBridge.owner) return (JSONArray) ProxyBridge.store(context, "lines");
    JSONArray source = lineSource(new JSONObject(readBaseConfig()));
    JSONArray lines = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      JSONObject node = source.getJSONObject(i);
      URI uri = new URI(node.getString("url"));
      String countryCode = node.optString("country_code");
      String label = node.optString("name").trim();
      // An unnamed node gets a two-digit index label; the first node (i = 0) becomes "自建节点 01".
      if (label.isEmpty()) label = "自建节点 " + String.format(Locale.US, "%02d", i + 1);
      JSONObject line = new JSONObject();
      line.put("id", node.getString("url"))
          .put("name", label).put("country_code", countryCode)
          .put("host", uri.getHost()).put("port", uri.getPort() > 0 ? uri.getPort() : 443)
          .put("endpoint", uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : 443));
      lines.put(line);
    }
    return lines;
  }

  /**
   * In managed mode a saved region name wins; otherwise the saved line's display name, or "自动选择"
   * when none is saved or it can't be found.
   */
  synchronized String lineLabel() {
    if (!ProxyBridge.owner) return (String) ProxyBridge.store(context, "lineLabel");
    String saved = prefs.getString("selected_country", "");
    if (ManagedBusiness.enabled(context) && !saved.isEmpty())
      return RegionCatalog.name(saved);
    String selected = prefs.getString("selected_line", "");
    if (selected.isEmpty()) return "自动选择";
    // Read or parse failures here fall back to the automatic label rather than throwing.
    try {
      JSONArray lines = lines();
      for (int i = 0; i < lines.length(); i++) {
        if (selected.equals(lines.getJSONObject(i).getString("id")))
          return lines.getJSONObject(i).getString("name");
      }
    } catch (Exception ignored) { }
    return "自动选择";
  }

  /**
   * An empty lineId means automatic selection and is always accepted; other ids must match a
   * current line.
   */
  synchronized void selectLine(String lineId) throws Exception {
    // Selections change the service-owned configuration, so other processes
    // forward them to the owner.
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "selectLine", lineId); return; }
    boolean known = lineId.isEmpty();
    JSONArray lines = lines();
    for (int i = 0; i < lines.length(); i++)
      if (lineId.equals(lines.getJSONObject(i).getString("id"))) known = true;
    if (!known) throw new IOException("这条线路已不在当前配置中");
    // Choosing a line clears the region, so readPreparedConfig keeps just this line unless a
    // region is set later.
    prefs.edit().putString("selected_line", lineId).remove("selected_country").apply();
    configure(readConfig());
    log("info", "已选择线路 · " + lineLabel()); persist();
  }

  synchronized void applySelection(String lineId, Boolean proxyAll) throws Exception {
    applySelection(lineId, proxyAll, lineId == null ? null : "");
  }

  /**
   * Runs the same checks as applySelection without saving; managed mode checks against the cached
   * region list instead of building a config.
   */
  synchronized void validateSelection(String lineId, Boolean proxyAll, String countryCode)
      throws Exception {
    if (ManagedBusiness.enabled(context)) validateRegionPreference(lineId, countryCode);
    else readConfig(lineId, proxyAll, countryCode);
  }

  /**
   * When managed and disconnected, only the cached region list is checked and config stays null,
   * so saveSelection stores prefs without reconfiguring.
   */
  void applySelection(String lineId, Boolean proxyAll, String countryCode) throws Exception {
    synchronized (this) {
      if (!ProxyBridge.owner) {
        ProxyBridge.store(context, "applySelection", lineId, proxyAll, countryCode);
        return;
      }
      boolean regionSwitch = ManagedBusiness.enabled(context)
          && data.optInt("service_state", VpnState.DISCONNECTED) == VpnState.DISCONNECTED;
      if (regionSwitch) validateRegionPreference(lineId, countryCode);
      String config = regionSwitch ? null : readConfig(lineId, proxyAll, countryCode);
      saveSelection(config, lineId, proxyAll, countryCode);
    }
  }

  /**
   * Accepts a config prepared by the caller, but it must pass validateConfig before any preference
   * is saved.
   */
  synchronized void applyPreparedSelection(String config, String lineId, Boolean proxyAll,
      String countryCode) throws Exception {
    validateConfig(new JSONObject(config));
    saveSelection(config, lineId, proxyAll, countryCode);
  }

  /**
   * Stores the non-null choices, then applies config; if either step fails, every touched key is
   * restored to its earlier value or removed.
   */
  private void saveSelection(String config, String lineId, Boolean proxyAll, String countryCode)
      throws Exception {
    String oldLine = prefs.getString("selected_line", null);
    String oldCountry = prefs.getString("selected_country", null);
    // Kept as null, true or false, so rollback can tell a missing key from a saved false.
    Boolean oldProxyAll = prefs.contains("proxy_all")
        ? prefs.getBoolean("proxy_all", false) : null;
    SharedPreferences.Editor editor = prefs.edit();
    if (lineId != null) editor.putString("selected_line", lineId);
    if (proxyAll != null) editor.putBoolean("proxy_all", proxyAll);
    if (countryCode != null) editor.putString("selected_country", countryCode);
    try {
      // 同步写入，失败时回滚到原选择。
      if (!editor.commit()) throw new IOException("保存地区选择失败，请重试");
      // A configure failure after a successful commit also triggers the rollback below.
      if (config != null) configure(config);
    } catch (Exception error) {
      SharedPreferences.Editor rollback = prefs.edit();
      if (oldLine == null) rollback.remove("selected_line");
      else rollback.putString("selected_line", oldLine);
      if (oldCountry == null) rollback.remove("selected_country");
      else rollback.putString("selected_country", oldCountry);
      if (oldProxyAll == null) rollback.remove("proxy_all");
      else rollback.putBoolean("proxy_all", oldProxyAll);
      rollback.commit();
      throw error;
    }
    // A non-null countryCode picks the region message even when empty; applySelection with a line
    // id passes "" and so logs the region form.
    String message = countryCode != null
        ? "已选择地区 · " + lineLabel()
        : lineId != null ? "已选择线路 · " + lineLabel()
        : proxyAll != null && proxyAll ? "已选择全局代理" : "已选择智能分流";
    log("info", message);
    persist();
  }

  /**
   * Returns early when both values are null or both are empty; otherwise the region must appear in
   * the cached list and be available.
   */
  private void validateRegionPreference(String lineId, String countryCode) throws Exception {
    if (countryCode == null && lineId == null) return;
    if ((countryCode == null || countryCode.isEmpty())
        && (lineId == null || lineId.isEmpty())) return;
    // The cache defaults to "{}", which has no list, so a missing cache ends in the list-changed
    // error.
    JSONObject cached = new JSONObject(ProxyBridge.preferences(context, "business-session")
        .getString("regions_cache", "{}"));
    JSONArray regions = cached.optJSONArray("list");
    if (regions != null) {
      for (RegionCatalog.Entry region
          : RegionCatalog.resolve(regions, new JSONArray(), true)) {
        // A null countryCode is compared as RegionCatalog.code("").
        if (region.country.equals(RegionCatalog.code(
            countryCode == null ? "" : countryCode))) {
          if (!region.available)
            throw new IOException("该地区当前没有可用节点，请刷新地区列表");
          return;
        }
      }
    }
    throw new IOException("地区列表已变化，请刷新后重新选择");
  }

  /**
   * If the saved region is gone from the new list, line and region are set to empty strings rather
   * than removed, so readPreparedConfig still sends "00".
   */
  synchronized void reconcileRegions(JSONArray regions) {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "reconcileRegions", regions); return; }
    String country = prefs.getString("selected_country", "");
    if (ManagedBusiness.enabled(context) && !country.isEmpty()
        && !RegionCatalog.contains(regions, country))
      prefs.edit().putString("selected_line", "").putString("selected_country", "").apply();
  }

  /**
   * Records a line or region switch outcome in the report, sends it to SelectionDiagnostics,
   * persists and broadcasts STATE_CHANGED to this package.
   */
  synchronized void selectionResult(String id, String kind, String status, String detail,
      Boolean global) {
    if (!ProxyBridge.owner) {
      ProxyBridge.store(context, "selectionResult", id, kind, status, detail, global);
      return;
    }
    JSONObject result = new JSONObject();
    try {
      // The detail goes through clean, so a null detail becomes "未知错误" and the token is redacted.
      result.put("id", id).put("kind", kind).put("status", status)
          .put("message", clean(detail)).put("occurred_at", System.currentTimeMillis());
      if (global != null) result.put("global", global);
    } catch (JSONException ignored) { }
    SelectionDiagnostics.event(context, id, kind, null, global, status, "control");
    set("selection_change", result);
    persist();
    context.sendBroadcast(new Intent("com.lorbetro.stability.STATE_CHANGED")
        .setPackage(context.getPackageName()));
  }

  /**
   * Requires a non-blank token and 1 to 1000 lines, each a ws, wss or https URL with a host and no
   * user info.
   */
  private void validateConfig(JSONObject config) throws Exception {
    if (config.optString("token").trim().isEmpty()) throw new IOException("配置缺少连接凭据");
    JSONArray source = lineSource(config);
    if (source.length() == 0) throw new IOException("配置中没有可用线路");
    if (source.length() > 1000) throw new IOException("线路数量超过上限");
    for (int i = 0; i < source.length(); i++) {
      URI uri = new URI(source.getJSONObject(i).getString("url"));
      String scheme = uri.getScheme();
      // A URL with no port gives -1 and passes; an explicit port of 0 or one above 65535 is
      // rejected with the line's 1-based position.
      if (uri.getHost() == null || (!"wss".equals(scheme) && !"https".equals(scheme)
          && !"ws".equals(scheme)) || uri.getUserInfo() != null
          || uri.getPort() == 0 || uri.getPort() > 65535)
        throw new IOException("第 " + (i + 1) + " 条线路地址无效");
    }
  }

  synchronized boolean globalProxy() {
    if (!ProxyBridge.owner) return (Boolean) ProxyBridge.store(context, "globalProxy");
    JSONObject summary = data.optJSONObject("config_summary");
    // With no saved preference and no summary yet, this reports smart routing, as the next config falls back to it.
    return prefs.getBoolean("proxy_all", summary != null && summary.optBoolean("proxy_all", false));
  }

  /**
   * The preference is saved asynchronously; a reconfigure failure is logged, not thrown, and the
   * log says it takes effect next connection.
   */
  synchronized void globalProxy(boolean enabled) {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "globalProxy", enabled); return; }
    prefs.edit().putBoolean("proxy_all", enabled).apply();
    try { configure(readConfig()); } catch (Exception e) { log("error", "读取分流配置失败：" + e.getMessage()); }
    log("info", enabled ? "已选择全局代理，下次连接生效" : "已选择规则分流，下次连接生效");
    persist();
  }

  /**
   * Validates before writing; AtomicFile keeps the previous client.json if the write fails.
   */
  synchronized void importConfig(String text) throws Exception {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "importConfig", text); return; }
    validateConfig(new JSONObject(text));
    AtomicFile active = new AtomicFile(new File(context.getFilesDir(), "client.json"));
    FileOutputStream output = active.startWrite();
    try {
      output.write(text.getBytes(StandardCharsets.UTF_8));
      active.finishWrite(output);
    } catch (Exception error) { active.failWrite(output); throw error; }
    configure(readConfig()); log("info", "已导入节点配置"); persist();
  }

  /**
   * Keeps only the token and a summary for the report; the full config is not stored here.
   */
  synchronized void configure(String rawConfig) throws Exception {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "configure", rawConfig); return; }
    JSONObject config = new JSONObject(rawConfig);
    token = config.optString("token");
    JSONObject summary = new JSONObject();
    // Missing keys give null from opt, and put with null leaves the key out of the summary.
    for (String key : new String[] { "wire_protocol", "transport_profile", "auth_mode",
        "tls_verification", "fingerprint", "client_version", "shadow_rate", "proxy_all" }) summary.put(key, config.opt(key));
    JSONObject dns = config.optJSONObject("dns");
    JSONObject rules = dns == null ? null : dns.optJSONObject("rules");
    JSONArray cidrs = rules == null ? null : rules.optJSONArray("country_cidrs");
    summary.put("fallback_country_cidrs", cidrs == null ? 0 : cidrs.length());
    summary.put("line_label", lineLabel());
    // Counts lines in the unfiltered base config, so it can exceed the lines actually passed to
    // the core.
    summary.put("available_lines", lineSource(new JSONObject(readBaseConfig())).length());
    summary.put("line_selection", prefs.getString("selected_line", "").isEmpty()
        && prefs.getString("selected_country", "").isEmpty() ? "auto" : "manual");
    // 端点取配置中的第一条线路。
    JSONArray nodes = config.optJSONArray("nodes");
    // Checks nodes before seeds, the reverse of lineSource, to pick the first line for the
    // endpoint.
    if (nodes == null || nodes.length() == 0) {
      JSONObject discovery = config.optJSONObject("discovery");
      nodes = discovery != null ? discovery.optJSONArray("seeds") : null;
    }
    String firstLine = nodes != null && nodes.length() > 0 ? nodes.getJSONObject(0).optString("url") : "";
    // An empty string parses to a URI with no host, which shows as "待配置".
    URI firstNode = new URI(firstLine);
    summary.put("endpoint", firstNode.getHost() == null ? "待配置" :
        firstNode.getHost() + ":" + (firstNode.getPort() > 0 ? firstNode.getPort() : 443));
    set("config_summary", summary);
    set("endpoint", summary.optString("endpoint", "待配置"));
  }

  /**
   * Not passed to the owner: starts a fresh report in this instance, keeping the config summary
   * and a subset of the previous session.
   */
  synchronized void begin(String scope) {
    JSONObject summary = data.optJSONObject("config_summary");
    JSONObject previous = null;
    if (data.has("started_at")) {
      // 只保留前一会话的汇总和时间边界。
      previous = new JSONObject();
      // Taken from snapshot so the previous session's session_ms and connected_ms include derived
      // time.
      try { JSONObject oldSnapshot = snapshot();
        for (String key : new String[] {
            "started_at", "ended_at", "connected_ms", "probe_ok", "probe_fail",
            "reconnects", "errors", "last_error", "interrupted_session" }) {
          if (oldSnapshot.has(key)) previous.put(key, oldSnapshot.get(key));
        }
      } catch (JSONException ignored) { }
    }
    // Logs are reset together with data, so the new session starts with an empty log.
    data = new JSONObject(); logs = new JSONArray();
    if (previous != null) set("previous_session", previous);
    set("interrupted_previous_session", recovered); recovered = false;
    set("app_version", APP_VERSION);
    set("config_summary", summary); set("endpoint", summary == null ? "待配置" : summary.optString("endpoint"));
    // Traffic baselines and the rate sample are reset so the first stats call only records a
    // starting point.
    sessionAt = SystemClock.elapsedRealtime(); connectedAt = 0; sumUp = sumDown = baseUp = baseDown = 0;
    sampleAt = 0; set("started_at", now()); set("scope", scope);
    set("connected_ms", 0); set("session_ms", 0); set("probe_ok", 0); set("probe_fail", 0);
    set("consecutive_failures", 0); set("reconnects", 0);
    set("network_changes", 0); set("errors", 0); set("latency_sum_ms", 0);
    set("latency_min_ms", 0); set("latency_max_ms", 0);
    phase("connecting", "正在连接节点"); log("info", "开始新会话 · " + (scope.equals("all") ? "全部应用" : "仅本应用")); persist(); }

  /**
   * Moves the report to a new phase, updates connected time, and broadcasts the mapped service
   * state.
   */
  synchronized void phase(String value, String detail) {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "phase", value, detail); return; }
    String old = data.optString("phase");
    // Leaving connected adds the span to connected_ms; connected at 10000 ms and left at 25000 ms
    // adds 15000.
    if (old.equals("connected") && !value.equals("connected") && connectedAt != 0) {
      set("connected_ms", data.optLong("connected_ms") + SystemClock.elapsedRealtime() - connectedAt);
      connectedAt = 0;
    }
    // Staying in connected keeps the original start mark, so repeated calls don't restart the
    // timer.
    if (value.equals("connected") && !old.equals("connected")) connectedAt = SystemClock.elapsedRealtime();
    // 未连接时清空速度和连接数。
    if (!value.equals("connected")) { set("active", 0); set("download_bps", 0); set("upload_bps", 0); }
    int state = VpnState.fromPhase(value);
    set("phase", value); set("service_state", state); set("detail", clean(detail)); set("updated_at", now());
    // idle and error end the session: ended_at is stamped and the monitor is marked stopped.
    if (value.equals("idle") || value.equals("error")) {
      set("ended_at", now()); set("active", 0);
      set("download_bps", 0); set("upload_bps", 0);
      set("monitor_running", false);
    }
    context.sendBroadcast(new Intent("com.lorbetro.stability.STATE_CHANGED").setPackage(context.getPackageName())
        .putExtra("state", state));
  }
  synchronized void coreState(String state) { set("core_state", state); }
  /**
   * Records the service state as last shown to the home screen, with its source and time, then
   * persists.
   */
  synchronized void homeNotified() {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "homeNotified"); return; }
    set("home_state", data.optInt("service_state", VpnState.DISCONNECTED));
    set("home_state_source", "service-event"); set("home_state_at", now()); persist();
  }

  /**
   * Keeps only four known keys from the core's error JSON; invalid JSON leaves the previous
   * failure in place.
   */
  synchronized void coreFailure(String rawError) {
    try {
      JSONObject source = new JSONObject(rawError);
      JSONObject failure = new JSONObject();
      for (String key : new String[] { "terminal", "action", "http_status", "diagnostics" }) {
        if (source.has(key)) failure.put(key, source.get(key));
      }
      set("core_failure", failure);
    } catch (JSONException ignored) { }
  }
  synchronized void dnsStatus(String rawStatus) {
    try { set("dns_status", new JSONObject(rawStatus)); } catch (JSONException ignored) {}
  }
  synchronized void coreVersion(String version) { set("core_version", version); }
  synchronized void network(String name, boolean changed) { set("network", name); if (changed) inc("network_changes"); }
  synchronized void reconnect(String reason) { inc("reconnects"); log("warn", reason); }
  synchronized void error(String summary) {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "error", summary); return; }
    inc("errors"); set("last_error", clean(summary)); log("error", summary);
  }
  synchronized void monitor(boolean running) { set("monitor_running", running); }
  /**
   * After a restart the new core counts from zero; with 5000 bytes up before and 200 reported now,
   * stats gives 5200.
   */
  synchronized void newCore() {
    // 把累计作为基线，速度采样跳过这次不连续间隔。
    baseUp = sumUp; baseDown = sumDown; sampleAt = 0;
  }
  /**
   * Rates are byte deltas per elapsed millisecond times 1000; 5000 to 7000 bytes up over 500 ms
   * gives 4000 B/s.
   */
  synchronized void stats(String core, String shadow) {
    try {
      JSONObject stats = new JSONObject(core);
      long up = baseUp + stats.optLong("uploaded_bytes");
      long down = baseDown + stats.optLong("downloaded_bytes");
      long now = SystemClock.elapsedRealtime();
      // The first sample after begin or newCore only records a baseline; negative deltas are
      // clamped to 0.
      if (sampleAt != 0 && now > sampleAt) {
        set("upload_bps", Math.max(0, up - sampleUp) * 1000 / (now - sampleAt));
        set("download_bps", Math.max(0, down - sampleDown) * 1000 / (now - sampleAt));
      }
      sampleAt = now; sampleUp = up; sampleDown = down; sumUp = up; sumDown = down;
      set("uploaded_bytes", up); set("downloaded_bytes", down); set("active", stats.optLong("active"));
      set("core_stats", stats); set("shadow", new JSONObject(shadow));
    } catch (JSONException ignored) { }
  }
  synchronized void closedStats(String rawStats) {
    try {
      set("last_closed_core_stats", new JSONObject(rawStats));
    } catch (JSONException ignored) {}
  }
  /**
   * Updates success and failure counters, a rolling window of the last 30 results, and latency
   * stats for successful probes, then logs and persists.
   */
  synchronized void probe(JSONObject result) {
    boolean ok = result.optBoolean("ok"); inc(ok ? "probe_ok" : "probe_fail");
    set("consecutive_failures", ok ? 0 : data.optInt("consecutive_failures") + 1);
    JSONArray recent = data.optJSONArray("recent_probes");
    if (recent == null) recent = new JSONArray();
    recent.put(result); while (recent.length() > 30) recent.remove(0);
    set("recent_probes", recent); set("last_probe", result);
    long elapsed = result.optLong("elapsed_ms");
    if (ok) {
      // Read after inc, so the first success sees 1 and seeds the minimum instead of comparing
      // with the initial 0.
      long count = data.optLong("probe_ok");
      set("latency_sum_ms", data.optLong("latency_sum_ms") + elapsed);
      set("latency_min_ms", count == 1 ? elapsed : Math.min(elapsed, data.optLong("latency_min_ms")));
      set("latency_max_ms", Math.max(elapsed, data.optLong("latency_max_ms")));
    }
    log(ok ? "info" : "warn", (ok ? "检测通过 · " + elapsed + " ms · 出口 " + result.optString("exit_ip") : "检测失败 · " + result.optString("error")));
    persist();
  }
  /**
   * Appends a cleaned, timestamped entry; past 500 entries the oldest are dropped, so 501 entries
   * become the last 500.
   */
  synchronized void log(String level, String message) {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "log", level, message); return; }
    try {
      JSONObject item = new JSONObject(); item.put("at", now()); item.put("level", level); item.put("message", clean(message));
      logs.put(item);
      if (logs.length() > 500) {
        JSONArray trimmed = new JSONArray();
        for (int i = logs.length() - 500; i < logs.length(); i++) trimmed.put(logs.opt(i));
        logs = trimmed;
      }
    } catch (JSONException ignored) { }
  }
  synchronized void clearLogs() {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "clearLogs"); return; }
    logs = new JSONArray();
    log("info", "日志已清空"); persist();
  }
  private void inc(String key) { set(key, data.optLong(key) + 1); }
  /**
   * Redacts the current token and any authorization value up to the line end, then cuts to 600
   * characters.
   */
  synchronized String clean(String value) {
    if (value == null) return "未知错误";
    String safe = token.isEmpty() ? value : value.replace(token, "[redacted]");
    // For example "Authorization: Bearer abc" becomes "Authorization: [redacted]"; the header name
    // and separator are kept.
    safe = safe.replaceAll("(?i)(authorization\\s*[:=]\\s*)([^\\r\\n]+)", "$1[redacted]");
    return safe.length() <= 600 ? safe : safe.substring(0, 600);
  }
  /**
   * Non-owners fetch the owner's copy and sync it to ProxyConnection; any failure returns a
   * minimal error-phase report.
   */
  synchronized JSONObject snapshot() {
    if (!ProxyBridge.owner) {
      try {
        JSONObject value = (JSONObject) ProxyBridge.store(context, "snapshot");
        ProxyConnection.sync(context, value);
        return value;
      } catch (Exception ignored) {
        return ApiCatalog.object("phase", "error", "service_state", VpnState.DISCONNECTED,
            "detail", "VPN 状态服务暂时不可用");
      }
    }
    try {
      // Copies through a string round trip, so changes to the result never reach data or logs.
      JSONObject value = new JSONObject(data.toString()); value.put("logs", new JSONArray(logs.toString()));
      value.put("connection_diagnostics", ClientDiagnostics.get(context).snapshot());
      // Elapsed counters are computed on demand.
      if (connectedAt != 0) value.put("connected_ms", data.optLong("connected_ms") + SystemClock.elapsedRealtime() - connectedAt);
      // A running session reports live time; once ended, the first call freezes ended_session_ms
      // in data, and later calls reuse it.
      if (sessionAt != 0 && !data.optString("phase").equals("idle") && !data.optString("phase").equals("error"))
        value.put("session_ms", SystemClock.elapsedRealtime() - sessionAt);
      else if (sessionAt != 0 && !data.has("ended_session_ms")) {
        set("ended_session_ms", SystemClock.elapsedRealtime() - sessionAt);
        value.put("session_ms", data.optLong("ended_session_ms"));
      } else if (data.has("ended_session_ms"))
        value.put("session_ms", data.optLong("ended_session_ms"));
      value.put("device", Build.MANUFACTURER + " " + Build.MODEL);
      value.put("android_api", Build.VERSION.SDK_INT);
      value.put("report_note", "仅含本客户端状态、汇总计数和内置探测；不包含配置原文、Token、证书私钥或浏览历史。失败检测不会自动重置核心。");
      return value;
    } catch (JSONException e) { return new JSONObject(); }
  }
  /**
   * Writes a snapshot without connection diagnostics or the failure's diagnostics; any error
   * abandons the write and keeps the previous file.
   */
  synchronized void persist() {
    if (!ProxyBridge.owner) { ProxyBridge.store(context, "persist"); return; }
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      JSONObject persisted = snapshot();
      persisted.remove("connection_diagnostics");
      JSONObject coreFailure = persisted.optJSONObject("core_failure");
      if (coreFailure != null) coreFailure.remove("diagnostics");
      output.write(persisted.toString(2).getBytes(StandardCharsets.UTF_8));
      file.finishWrite(output);
    } catch (Exception ignored) {
      if (output != null) file.failWrite(output);
    }
  }
  /**
   * Builds a new formatter on each call, so no SimpleDateFormat instance, which isn't thread-safe,
   * is shared; the output is ISO-8601 local time with offset.
   */
  static String now() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
  }
}
