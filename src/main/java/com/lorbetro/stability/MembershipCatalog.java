/*
 * Turns a catalog JSON object into a list of membership plans sorted by duration and formats their
 * prices. items filters and orders the plans, find and selected pick one, and saving compares a
 * multi-month plan against the monthly one. Each Item reads its pricing block, whose amounts are
 * in hundredths, to produce the payable amount and a breakdown text.
 */
package com.lorbetro.stability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MembershipCatalog {
    static List<Item> items(JSONObject catalog, String field) {
        ArrayList<Item> result = new ArrayList<>();
        JSONObject group = catalog.optJSONObject(field);
        JSONArray source = group == null ? null : group.optJSONArray("items");
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject value = source.optJSONObject(index);
                if (value != null) {
                    Item item = new Item(value);
                    // Drops entries without an sid, with a missing, non-finite or non-positive
                    // price, or without a positive duration.
                    if (!item.sid.isEmpty() && !Double.isNaN(item.price) && !Double.isInfinite(item.price)
                            && item.price > 0 && item.days > 0) {
                        result.add(item);
                    }
                }
            }
        }
        // A stable sort by duration_days, so plans with equal days keep catalog order and
        // selected's fallback is the shortest plan.
        Collections.sort(result, (first, second) -> Integer.compare(first.days, second.days));
        return result;
    }

    static Item find(List<Item> items, String sid) {
        for (Item item : items) {
            if (item.sid.equals(sid)) {
                return item;
            }
        }
        return null;
    }

    static Item selected(List<Item> items, String default_plan) {
        Item item = find(items, default_plan);
        // Falls back to the first item when the default plan is absent, and returns null only for
        // an empty list.
        return item == null && !items.isEmpty() ? items.get(0) : item;
    }

    static String money(JSONObject catalog, double amount) {
        String currency = catalog.optString("currency", "USD");
        // Locale.US fixes the decimal point: 12.5 in USD gives "$12.50", and in EUR gives "EUR
        // 12.50".
        return (currency.equals("USD") ? "$" : currency + " ") + String.format(Locale.US, "%.2f", amount);
    }

    static int saving(List<Item> items, Item item) {
        // Monthly plans and periods with no known month count get no saving.
        if (item.months <= 1) {
            return 0;
        }
        for (Item monthly : items) {
            // The first monthly plan in list order is the baseline. For example, monthly 10.00 and
            // a quarterly plan at 27.00 give a baseline of 30.00 and (30-27)/30*100 = 10; a plan
            // dearer than the baseline yields 0.
            if (monthly.period.equals("monthly")) {
                double baseline = monthly.price * item.months;
                return Math.max(0, (int) Math.round((baseline - item.price) / baseline * 100));
            }
        }
        return 0;
    }

    static final class Item {
        final JSONObject source;
        final String sid;
        final String period;
        final String title;
        final double price;
        final int days;
        final int months;

        Item(JSONObject source) {
            this.source = source;
            sid = source.optString("sid");
            period = source.optString("period");
            price = source.optDouble("price", Double.NaN);
            days = source.optInt("duration_days");
            months = period.equals("monthly") ? 1
                    : period.equals("quarterly") ? 3
                    : period.equals("half_yearly") ? 6
                    : period.equals("yearly") ? 12
                    : period.equals("two_yearly") ? 24
                    : period.equals("three_yearly") ? 36 : 0;
            JSONObject display = source.optJSONObject("display");
            // Only these three periods have fixed titles; the others, including half_yearly, use
            // display.comment or the day count.
            title = period.equals("monthly") ? "月会员"
                    : period.equals("quarterly") ? "季会员"
                    : period.equals("yearly") ? "年会员"
                    : display == null ? days + " 天会员" : display.optString("comment", days + " 天会员");
        }

        JSONObject pricing() {
            return source.optJSONObject("pricing");
        }

        boolean offerApplied() {
            return pricing() != null
                    && pricing().optJSONObject("offer") != null
                    && pricing().optJSONObject("offer").optBoolean("applied");
        }

        boolean upgrade() {
            return pricing() != null && pricing().optString("kind").equals("upgrade");
        }

        double payable() {
            // The pricing amount is in hundredths, so 2700 becomes 27.00; without pricing, the
            // list price is payable.
            return pricing() == null ? price : pricing().optLong("amount") / 100D;
        }

        String priceDetails(JSONObject catalog) {
            JSONObject appliedPricing = pricing();
            // No breakdown when there is no pricing, or when it is neither an upgrade nor an
            // applied offer and uses no balance.
            if (appliedPricing == null || !upgrade() && !offerApplied()
                    && appliedPricing.optLong("balance_amount") == 0) {
                return "";
            }
            // For example, an upgrade with original 3000, credit 500 and amount 2500 gives lines
            // for 30.00 original, 5.00 credit and 25.00 payable; the discount, balance and surplus
            // lines appear only when positive.
            String value = "套餐原价 " + money(catalog, appliedPricing.optLong("original_amount") / 100D)
                    + (upgrade()
                    ? "\n青铜剩余价值抵扣 " + money(catalog, appliedPricing.optLong("credit_used") / 100D) : "");
            if (appliedPricing.optLong("discount_amount") > 0) {
                value += "\n" + (offerApplied() ? "新设备 7 折优惠 " : "优惠 ")
                        + money(catalog, appliedPricing.optLong("discount_amount") / 100D);
            }
            if (appliedPricing.optLong("balance_amount") > 0) {
                value += "\n使用余额 " + money(catalog, appliedPricing.optLong("balance_amount") / 100D);
            }
            if (appliedPricing.optLong("surplus_credit") > 0) {
                value += "\n多余抵扣转余额 "
                        + money(catalog, appliedPricing.optLong("surplus_credit") / 100D);
            }
            return value + "\n预计应付 " + money(catalog, payable());
        }

    }
}
