/*
 * Checks the home screen with no backend address stored. The VPN button's text and its tag follow
 * the phase set in SessionStore. The keep-alive guide shows two dialogs in order, and finishing it
 * ends with a toast.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @After public void reset() throws Exception { App.reset(); }

    @Test
    public void homeButtonFollowsSessionStoreState() {
        // A null base stores no base_url, so these checks need no backend.
        MainActivity activity = App.start(null);
        TextView label = activity.findViewById(R.id.ref_tv_show_vpn_state);
        assertEquals("开启 VPN", label.getText().toString());
        SessionStore.get(activity).phase("connecting", "正在连接节点");
        // The phase change reaches the label only after the main looper runs, so the looper is
        // idled before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在连接", label.getText().toString());
        // The switch's tag holds the VpnState, so the state can be checked without parsing label
        // text.
        assertEquals(VpnState.CONNECTING, activity.findViewById(R.id.ref_frame_layout_switch).getTag());
    }

    @Test
    public void keepAliveGuideWalksBothSteps() {
        MainActivity activity = App.start(null);
        activity.findViewById(R.id.ref_btn_service_alive_guide).performClick();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) first.findViewById(R.id.ref_tv_tutorial_step_title)).getText().toString().endsWith("后台运行设置"));
        // Each next-step click replaces the dialog, so the latest dialog is fetched again after
        // the click.
        first.findViewById(R.id.ref_btn_next_step).performClick();
        android.app.Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("关闭电池优化", ((TextView) second.findViewById(R.id.ref_tv_tutorial_step_title)).getText().toString());
        second.findViewById(R.id.ref_btn_next_step).performClick();
        assertEquals("可随时返回此处检查后台设置。", ShadowToast.getTextOfLatestToast());
    }
}
