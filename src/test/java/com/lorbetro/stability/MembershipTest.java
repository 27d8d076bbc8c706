/*
 * Exercises membership flows against the test backend: submitting and cancelling an order, a paid
 * order extending the membership, the trial countdown and the free draw. Each test opens the
 * profile through profile() and reads screens through the App helpers. orders() and device() read
 * this device's records on the backend under its state lock. reset() restores the backend's trial
 * length and removes the draw policy, because the backend is shared across tests, and then clears
 * the app's singletons.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.State;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * Set by profile(); orders() and device() need the account it has loaded.
     */
    private MainActivity activity;

    @After
    public void reset() throws Exception {
        Backend backend = App.backend();
        backend.trialHours = 72;
        synchronized (backend.state) {
            // draw() installs a policy here, and it is removed so later tests do not inherit it.
            backend.state.area("free_membership").remove("policy");
        }
        App.reset();
    }

    /** The app on the stand-in, its account loaded and the profile open. */
    private void profile() throws Exception {
        activity = App.start();
        App.await(() -> activity.account != null);
        activity.findViewById(R.id.hoplink_home_settings).performClick();
    }

    private View screen() {
        return App.screen(activity);
    }

    private void await(String text) throws Exception {
        App.await(() -> App.text(screen(), text) != null);
    }

    /** This device's orders on the stand-in. */
    private List<JSONObject> orders() throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        synchronized (App.backend().state) {
            JSONObject all = App.backend().state.area("orders");
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                JSONObject order = all.getJSONObject(keys.next());
                // Orders are kept only when their owner is this device, because the shared backend
                // holds the orders of every test.
                if (order.getString("owner").equals(activity.account.optString("device_id"))) mine.add(order);
            }
        }
        return mine;
    }

    private State.Device device() throws Exception {
        return App.backend().state.device(activity.account.optString("device_id"));
    }

    private void submit() throws Exception {
        await("7折提交订单");
        screen().findViewById(R.id.hoplink_purchase_continue).performClick();
        // Submitting has finished once the order page replaces the purchase page.
        App.await(() -> screen() instanceof OrderViews.Page);
    }

    private String status() {
        return ((TextView) screen().findViewById(R.id.hoplink_order_status)).getText().toString();
    }

    @Test
    public void submittedPlanIsOnePendingOrderUntilCancelled() throws Exception {
        profile();
        screen().findViewById(R.id.ref_drawer_go_purchase).performClick();
        await("$6.99");
        submit();
        assertEquals("订单已提交", status());
        // Going back and submitting again must not create a second order, so the count stays at
        // one.
        activity.onBackPressed();
        submit();
        assertEquals(1, orders().size());
        assertEquals("pending", orders().get(0).getString("state"));
        App.click(screen(), "取消订单");
        App.await(() -> status().equals("订单已取消"));
        assertEquals("cancelled", orders().get(0).getString("state"));
        App.click(screen(), "返回会员选择");
        // After cancelling, the purchase page offers submission again, and its content description
        // is checked.
        await("7折提交订单");
        assertEquals("提交所选会员订单，等待后台确认收款并开通",
                screen().findViewById(R.id.hoplink_purchase_continue).getContentDescription());
    }

    @Test
    public void orderMarkedPaidShowsPaidAndExtendsTheMembership() throws Exception {
        profile();
        // A new device starts with the default 72-hour trial, which shows as 3 days remaining.
        await("剩余 3 天");
        activity.onBackPressed();
        View banner = activity.findViewById(R.id.hoplink_offer_banner);
        App.await(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        submit();
        synchronized (App.backend().state) {
            // The order is marked paid directly on the backend record, under its lock, and the
            // refresh click makes the app read it again.
            orders().get(0).put("state", "paid");
        }
        App.click(screen(), "刷新订单状态");
        App.await(() -> status().equals("套餐已开通"));
        App.click(screen(), "返回首页");
        activity.findViewById(R.id.hoplink_home_settings).performClick();
        // The trial's 3 days plus the purchased plan show as 33, so the plan adds 30 days.
        await("剩余 33 天");
    }

    @Test
    public void trialPageCountsDownTheStandInsRemainingTime() throws Exception {
        // A 1-hour trial shows 59 minutes once any time has passed since the device was created.
        App.backend().trialHours = 1;
        profile();
        screen().findViewById(R.id.ref_get_free_trial_member).performClick();
        await("已自动到账 · 剩余 59 分钟");
        await("刷新");
        synchronized (App.backend().state) {
            // Backdating creation to one hour minus 5 seconds ago leaves 5 seconds of trial, which
            // the page shows as 1 minute.
            device().createdAt = App.backend().now() - 3_600_000L + 5_000L;
        }
        App.click(screen(), "刷新");
        await("已自动到账 · 剩余 1 分钟");
        // The page's own tick ends the trial once those seconds have passed.
        App.await(() -> {
            // Each poll advances the main looper's clock by one second, so the page's tick runs
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return App.text(screen(), "本设备赠送已结束") != null;
        });
        // An answer without the trial object ends the loading state as well.
        WelcomeViews.Page page = (WelcomeViews.Page) screen();
        page.loading(true);
        page.bind(new JSONObject());
        assertTrue(page.action.isEnabled());
    }

    /** Draws once with the given success rate on a device without the trial. */
    private void draw(int rateBps) throws Exception {
        Backend backend = App.backend();
        // A trial of 0 hours gives the new device no trial, so the page offers the draw instead.
        backend.trialHours = 0;
        synchronized (backend.state) {
            // success_rate_bps is in basis points: 10000 always wins and 0 never does.
            backend.state.area("free_membership").put("policy", new JSONObject().put("enabled", true)
                    .put("reward_minutes", 30).put("success_rate_bps", rateBps));
        }
        profile();
        await("免费领会员");
        screen().findViewById(R.id.ref_get_free_trial_member).performClick();
        await("试试运气");
        App.click(screen(), "试试运气");
        await("本轮机会已使用，稍后再来领取");
    }

    @Test
    public void certainDrawAwardsMinutesAndStartsTheCooldown() throws Exception {
        draw(10000);
        assertNotNull(App.text(screen(), "上次领取 30 分钟 · 已到账"));
        // The cooldown is 24 hours, and a one-second tick between the draw and this check may have
        // passed, hence two accepted texts.
        assertTrue(App.text(screen(), "下次领取 24:00:00") != null || App.text(screen(), "下次领取 24:00:01") != null);
        assertTrue(device().membership.active(App.backend().now()));
    }

    @Test
    public void drawAtRateZeroAwardsNothing() throws Exception {
        draw(0);
        assertNotNull(App.text(screen(), "上次未领到，下次再试试"));
        // A failed draw leaves the membership inactive.
        assertFalse(device().membership.active(App.backend().now()));
    }
}
