/*
 * Turns server region lists into de-duplicated Entry records, optionally matching each region to a
 * line id from a separate line list, and offers code normalization, membership tests and display
 * names. resolve keeps first-seen order, and an available entry for a key displaces an unavailable
 * one.
 */
package com.lorbetro.stability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canonical routable regions. */
final class RegionCatalog {
    static final class Entry {
        final String line;
        final String name;
        final String country;
        final boolean available;

        Entry(String line, String name, String country, boolean available) {
            this.line = line;
            this.name = name;
            this.country = country;
            this.available = available;
        }
    }

    /**
     * Trims and upper-cases with the root locale, so " jp " becomes "JP" regardless of device
     * language.
     */
    static String code(String value) {
        return value.trim().toUpperCase(Locale.ROOT);
    }

    static List<Entry> resolve(
            JSONArray regions, JSONArray lines, boolean allowUnavailable) {
        LinkedHashMap<String, Entry> resolved = new LinkedHashMap<>();
        for (int index = 0; index < regions.length(); index++) {
            JSONObject item = regions.optJSONObject(index);
            if (item == null) item = ApiCatalog.object("country", regions.optString(index));
            String country = code(item.optString("country"));
            String backendLine = item.optString("line_id").trim();
            // Code 00 is always skipped; when unavailable entries are allowed, anything that is
            // not two letters is skipped too.
            if (country.equals("00") || (allowUnavailable && !country.matches("[A-Z]{2}"))) continue;
            String line = "";
            // Line matching happens only when unavailable entries are not allowed: an exact
            // line_id match in lines wins, and otherwise the first line whose country_code matches
            // is used.
            if (!allowUnavailable) {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject source = lines.optJSONObject(i);
                    if (source != null && !backendLine.isEmpty()
                            && backendLine.equals(source.optString("id"))) {
                        line = backendLine;
                        break;
                    }
                }
                if (line.isEmpty() && !country.isEmpty()) {
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject source = lines.optJSONObject(i);
                        if (source != null && country.equals(code(source.optString("country_code")))) {
                            line = source.optString("id");
                            break;
                        }
                    }
                }
            }
            // With allowUnavailable every entry is available and has an empty line; otherwise an
            // entry is available only when a line was found.
            boolean available = allowUnavailable || !line.isEmpty();
            // Entries are keyed by country code, or by line_id when the country is empty; with
            // neither, the entry is dropped. E.g. two JP rows, the first unmatched and the second
            // matched, leave one available JP entry at the first row's position.
            String key = country.isEmpty() ? backendLine : country;
            if (key.isEmpty()) continue;
            Entry current = resolved.get(key);
            Entry candidate = new Entry(line, item.optString("name").trim(), country, available);
            // An available entry replaces an unavailable duplicate for the same key.
            if (current == null || !current.available && available) resolved.put(key, candidate);
        }
        return new ArrayList<>(resolved.values());
    }

    static boolean contains(JSONArray regions, String country) {
        String wanted = code(country);
        for (int i = 0; i < regions.length(); i++) {
            JSONObject item = regions.optJSONObject(i);
            // Object entries are compared by their country field and string entries by their text,
            // both normalized.
            String candidate = item == null ? regions.optString(i) : item.optString("country");
            if (wanted.equals(code(candidate))) return true;
        }
        return false;
    }

    static String name(String country) {
        switch (code(country)) {
            case "JP": return "日本";
            case "US": return "美国";
            case "KR": return "韩国";
            case "SG": return "新加坡";
            case "TW": return "台湾";
            case "HK": return "香港";
            case "GB":
            case "UK": return "英国";
            case "DE": return "德国";
            case "FR": return "法国";
            case "CA": return "加拿大";
            case "AU": return "澳大利亚";
            // GB and UK share a label; an empty code gets the fallback label, and any other code
            // is returned as given, untrimmed.
            default: return country.isEmpty() ? "自建节点" : country;
        }
    }
}
