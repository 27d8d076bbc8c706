package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @After public void reset() throws Exception { App.reset(); }

    @Test
    public void homeButtonFollowsTestStoreState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView label = activity.findViewById(R.id.ref_tv_show_vpn_state);
        assertEquals("开启 VPN", label.getText().toString());
        TestStore.get(activity).phase("connecting", "正在连接节点");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在连接", label.getText().toString());
        assertEquals(VpnState.CONNECTING, activity.findViewById(R.id.ref_frame_layout_switch).getTag());
    }
}
