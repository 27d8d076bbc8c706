/*
 * Builds the profile screen in code: a toolbar with a back button and centered title, a divider,
 * then a scroll area whose body column holds an account card, a membership card with a renew
 * button, four shortcuts, two grouped lists and a version footer. Key views get resource ids, and
 * the bind methods look some of them up with findViewById after construction. bindProfile fills
 * the account and membership text. membershipFailed turns the expiry line into a retry target, and
 * the next bindProfile call resets it. bindBenefits and bindReferralEligibility adjust two of the
 * shortcuts in place.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

/**
 * Holds only the palette constants and the nested Page view, so it is never instantiated. Each
 * constant is an ARGB int whose 0xFF alpha byte makes it opaque.
 */
public final class ProfileViews {
    private static final int CANVAS = 0xFFFAFCFE;
    private static final int SOFT = 0xFFEAF4F6;
    private static final int TINT = 0xFFEDF8FA;
    private static final int INK = 0xFF17212F;
    private static final int MUTED = 0xFF647780;
    private static final int LINE = 0xFFE8F0F1;
    private static final int PRIMARY = 0xFF087EA4;

    /**
     * Vertical LinearLayout whose whole tree is built in the constructor. The two-argument
     * constructor also lets it be inflated from XML. The five TextView fields are the parts the
     * bind methods rewrite later.
     */
    public static final class Page extends LinearLayout {
        private final Toolbar toolbar;
        private final LinearLayout body;
        private final TextView name;
        private final TextView gid;
        private final TextView member;
        private final TextView expiry;
        private final TextView remaining;

        public Page(Context context, AttributeSet attrs) { super(context, attrs);
            setOrientation(VERTICAL); setBackgroundColor(CANVAS);
            toolbar = new Toolbar(context);
            // The 35dp top padding sits above the 56dp title frame inside the wrap-content
            // toolbar.
            toolbar.setPadding(0, dp(35), 0, 0);
            toolbar.setBackgroundColor(CANVAS);

            FrameLayout title = new FrameLayout(context);
            TextView pageTitle = text("个人中心", 18, INK, true);
            pageTitle.setGravity(Gravity.CENTER);
            // The title fills the frame but keeps 56dp side margins, which matches the back
            // button's 8dp left margin plus its 48dp width, so centered text never runs under the
            // button.
            FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(-1, -1);
            titleLp.setMargins(dp(56), 0, dp(56), 0); title.addView(pageTitle, titleLp);
            ImageButton back = new ImageButton(context);
            back.setId(R.id.ref_img_back); back.setImageResource(R.drawable.hoplink_back);
            back.setPadding(dp(12), dp(12), dp(12), dp(12)); back.setBackground(null);
            back.setContentDescription("返回"); interactive(back);
            FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START);
            backLp.leftMargin = dp(8); title.addView(back, backLp);
            // The custom frame is the toolbar's only content; bindProfile later clears the
            // toolbar's own title, navigation icon and insets so this frame keeps the full width.
            toolbar.addView(title, new Toolbar.LayoutParams(-1, dp(56)));
            addView(toolbar, new LayoutParams(-1, -2));
            View divider = new View(context); divider.setBackgroundColor(LINE);
            addView(divider, new LayoutParams(-1, dp(1)));
            // fillViewport lets the body stretch to at least the visible height, which the
            // weighted spacer near the end of the constructor relies on.
            ScrollView scroll = new ScrollView(context); scroll.setId(R.id.hoplink_profile_scroll); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
            // Height 0 with weight 1 gives the scroll area whatever height remains below the
            // toolbar and the 1dp divider.
            addView(scroll, new LayoutParams(-1, 0, 1));
            body = new LinearLayout(context); body.setId(R.id.hoplink_profile_body); body.setOrientation(VERTICAL);
            // body must be assigned before gap, heading and group run, since all three add
            // children to it.
            body.setPadding(dp(18), dp(16), dp(18), dp(12)); scroll.addView(body, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout account = new LinearLayout(context); account.setId(R.id.ref_user_account_page); account.setGravity(Gravity.CENTER_VERTICAL); account.setMinimumHeight(dp(64)); interactive(account);
            FrameLayout avatarBox = new FrameLayout(context); GradientDrawable avatarBackground = ClientUi.shape(context, 0xFFFFFFFF, 30); avatarBackground.setStroke(dp(4), 0xFFD9EDF2); avatarBox.setBackground(avatarBackground);
            ImageView brand = new ImageView(context); brand.setId(R.id.hoplink_profile_avatar); brand.setImageResource(R.drawable.hoplink_profile_h); brand.setScaleType(ImageView.ScaleType.FIT_CENTER); brand.setContentDescription("HopLink H 标识");
            avatarBox.addView(brand, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
            account.addView(avatarBox, new LayoutParams(dp(60), dp(60)));
            // Zero width with weight 1 lets the name and UID column take the space left between
            // the 60dp avatar and the chevron.
            LinearLayout accountText = new LinearLayout(context); accountText.setOrientation(VERTICAL); LayoutParams textLp = new LayoutParams(0, -2, 1); textLp.leftMargin = dp(13); account.addView(accountText, textLp);
            name = text("", 18, INK, true); name.setId(R.id.ref_user_account_name); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); accountText.addView(name, new LayoutParams(-1, -2));
            // The UID text wraps its content but carries weight 1, so a long UID is ellipsized at
            // its end rather than pushing the copy icon out of the row.
            LinearLayout copyRow = new LinearLayout(context); copyRow.setId(R.id.ref_click_copy_gid); copyRow.setGravity(Gravity.CENTER_VERTICAL); interactive(copyRow); gid = text("", 12, MUTED, false); gid.setId(R.id.ref_user_gid); gid.setSingleLine(true); gid.setEllipsize(TextUtils.TruncateAt.END); copyRow.addView(gid, new LayoutParams(-2, -2, 1));
            // The 24dp minimum height feeds the touch delegate set up just below. getHitRect gives
            // the row's bounds in accountText coordinates, and the delegate rect must be in
            // account coordinates, so it is offset first. A 24dp row gets an outset of 20dp, 10
            // added above and 10 below. An odd pixel outset such as 21 puts 10 above and 11 below.
            // A row already 44dp or taller gets no outset. The delegate is rebuilt on every layout
            // change.
            LayoutParams copyLp = new LayoutParams(dp(14), dp(14)); copyLp.leftMargin = dp(6); copyRow.addView(image(R.drawable.hoplink_profile_copy, MUTED), copyLp); copyRow.setMinimumHeight(dp(24)); accountText.addView(copyRow, new LayoutParams(-2, -2));
            // Grow the copy row's touch target to at least 44dp tall.
            account.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> { Rect hit = new Rect(); copyRow.getHitRect(hit); account.offsetDescendantRectToMyCoords(accountText, hit); int outset = Math.max(0, dp(44) - hit.height()); hit.top -= outset / 2; hit.bottom += outset - outset / 2; account.setTouchDelegate(new TouchDelegate(hit, copyRow)); });
            // The trailing chevron makes the whole account row read as a link; the row is then
            // added as the body's first child.
            LayoutParams chevron = new LayoutParams(dp(16), dp(16)); chevron.leftMargin = dp(8); account.addView(image(R.drawable.hoplink_chevron_right, MUTED), chevron); body.addView(account, new LayoutParams(-1, -2));
            // Each gap is a 1px-wide blank view, so spacing comes from its height alone.
            gap(12);
            LinearLayout member = new LinearLayout(context); member.setId(R.id.hoplink_profile_member); member.setGravity(Gravity.CENTER_VERTICAL); member.setMinimumHeight(dp(88)); member.setPadding(dp(16), dp(13), dp(16), dp(13)); member.setBackground(ClientUi.shape(context, TINT, 18));
            LinearLayout memberText = new LinearLayout(context); memberText.setOrientation(VERTICAL); member.addView(memberText, new LayoutParams(0, -2, 1));
            LinearLayout memberTitle = new LinearLayout(context); memberTitle.setGravity(Gravity.CENTER_VERTICAL);
            memberTitle.addView(image(R.drawable.hoplink_profile_gem, PRIMARY), new LayoutParams(dp(18), dp(18)));
            // The local LinearLayout named member shadows the field, so the field has to be
            // reached through this.
            this.member = text("", 15, INK, true); this.member.setId(R.id.hoplink_profile_member_label); this.member.setMaxLines(2);
            LayoutParams memberLabelLp = new LayoutParams(-2, -2); memberLabelLp.leftMargin = dp(6); memberTitle.addView(this.member, memberLabelLp); memberText.addView(memberTitle);
            expiry = text("", 11, MUTED, false); expiry.setId(R.id.ref_tv_expired_date); expiry.setMaxLines(2); LayoutParams expiryLp = new LayoutParams(-1, -2); expiryLp.topMargin = dp(6); memberText.addView(expiry, expiryLp);
            remaining = text("", 12, PRIMARY, false); remaining.setId(R.id.hoplink_profile_remaining); LayoutParams remainingLp = new LayoutParams(-1, -2); remainingLp.topMargin = dp(3); memberText.addView(remaining, remainingLp);
            TextView renew = text("续费", 14, 0xFFFFFFFF, true); renew.setId(R.id.ref_drawer_go_purchase); renew.setGravity(Gravity.CENTER); renew.setPadding(dp(12), 0, dp(12), 0); renew.setBackground(ClientUi.shape(context, PRIMARY, 13));
            // mutate() gives this drawable its own state, so tinting it does not recolor other
            // users of the same resource. setCompoundDrawables draws only within explicit bounds,
            // so the 17dp square has to be set first.
            Drawable badge = context.getDrawable(R.drawable.hoplink_cart).mutate(); badge.setTint(0xFFFFFFFF); badge.setBounds(0, 0, dp(17), dp(17)); renew.setCompoundDrawables(badge, null, null, null); renew.setCompoundDrawablePadding(dp(6)); interactive(renew);
            // The renew button is fixed at 88x48dp; bindProfile later replaces its label by
            // looking it up by id.
            LayoutParams renewLp = new LayoutParams(dp(88), dp(48)); renewLp.leftMargin = dp(8); member.addView(renew, renewLp); body.addView(member, new LayoutParams(-1, -2)); gap(12);
            // Each shortcut is added with weight 1 and zero width, so the four split the row
            // equally. The ids given here are what bindBenefits and bindReferralEligibility later
            // look up.
            LinearLayout shortcuts = new LinearLayout(context); shortcuts.setGravity(Gravity.TOP); shortcut(shortcuts, "推荐有奖", R.id.ref_recommended_awards, R.drawable.hoplink_profile_gift); shortcut(shortcuts, "新用户福利", R.id.ref_get_free_trial_member, R.drawable.hoplink_profile_ticket); shortcut(shortcuts, "大家都在玩", R.id.ref_linear_user_play, R.drawable.hoplink_profile_flame); shortcut(shortcuts, "填写推荐ID", R.id.ref_drawer_input_referrerID, R.drawable.hoplink_profile_referrer); body.addView(shortcuts, new LayoutParams(-1, -2));
            // Referral entry stays disabled until eligibility is known.
            bindReferralEligibility(ReferralEligibility.State.UNKNOWN);
            // The flexible spacer is the only weighted child of the body. When content is shorter
            // than the viewport, it absorbs the leftover height and pushes the version row to the
            // bottom. It never shrinks below 12dp.
            gap(12); heading("账号与服务"); LinearLayout accountServices = group(); row(accountServices, "设备管理", R.id.hoplink_profile_devices, R.drawable.hoplink_devices); row(accountServices, "变更国家和地区", R.id.ref_select_line, R.drawable.hoplink_globe); row(accountServices, "消息中心", R.id.ref_linear_notification, R.drawable.hoplink_profile_bell); row(accountServices, "软件防丢失", R.id.ref_ly_qr_local_save, R.drawable.hoplink_profile_shield); gap(12); heading("帮助与支持"); LinearLayout support = group(); row(support, "在线客服", R.id.ref_customer_online, R.drawable.hoplink_profile_headset); row(support, "上传日志", R.id.ref_upload_log, R.drawable.hoplink_profile_upload); View flexible = new View(context); flexible.setMinimumHeight(dp(12)); body.addView(flexible, new LayoutParams(1, 0, 1));
            // The version text is fixed here and gets an id. The whole row is clickable under its
            // own id.
            LinearLayout versionRow = new LinearLayout(context); versionRow.setId(R.id.ref_check_update); versionRow.setOrientation(VERTICAL); versionRow.setGravity(Gravity.CENTER); versionRow.setPadding(0, dp(6), 0, dp(6)); interactive(versionRow); TextView brandName = text("HOPLINK VPN", 11, MUTED, true); brandName.setLetterSpacing(0.12f); versionRow.addView(brandName, new LayoutParams(-2, -2)); TextView version = text("当前版本 1.5.90", 11, MUTED, false); version.setId(R.id.ref_menu_version); LayoutParams versionLp = new LayoutParams(-2, -2); versionLp.topMargin = dp(4); versionRow.addView(version, versionLp); body.addView(versionRow, new LayoutParams(-1, -2));
        }

        private int dp(int value) { return ClientUi.dp(getContext(),value); }
        private TextView text(String value, int size, int color, boolean semibold){return ClientUi.text(getContext(),value,size,color,semibold);}
        /**
         * Every tappable view in the screen goes through here, so focus, clickability and
         * PressFeedback's handling are applied uniformly.
         */
        private void interactive(View view){view.setClickable(true);view.setFocusable(true);PressFeedback.apply(view);}

        /**
         * Icons are tinted with a single color for every state and hidden from accessibility,
         * since their parent rows carry the spoken description.
         */
        private ImageView image(int resource, int color) { ImageView view = new ImageView(getContext()); view.setImageResource(resource); view.setImageTintList(ColorStateList.valueOf(color)); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return view; }
        private void gap(int height) { body.addView(new View(getContext()), new LayoutParams(1, dp(height))); }

        /**
         * setAccessibilityHeading exists only from API 28, so older devices get plain text.
         */
        private void heading(String value) { TextView view = text(value, 12, MUTED, true); if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true); LayoutParams lp = new LayoutParams(-1, -2); lp.leftMargin = dp(3); lp.bottomMargin = dp(8); body.addView(view, lp); }
        /**
         * clipToOutline clips the rows to the outline of the group's background.
         */
        private LinearLayout group() { LinearLayout view = new LinearLayout(getContext()); view.setOrientation(VERTICAL); view.setBackground(ClientUi.shape(getContext(), 0xFFFFFFFF, 18)); view.setClipToOutline(true); body.addView(view, new LayoutParams(-1, -2)); return view; }

        /**
         * Blocking descendant focus and setting the content description on the item makes each
         * shortcut a single accessibility element, and the label is hidden to avoid reading the
         * title twice. The label is a direct TextView child and the icon tile is a FrameLayout,
         * which is what bindBenefits relies on to relabel only the text.
         */
        private void shortcut(LinearLayout row, String title, int id, int icon) { LinearLayout item = new LinearLayout(getContext()); item.setId(id); item.setOrientation(VERTICAL); item.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); item.setPadding(0, dp(3), 0, dp(4)); item.setContentDescription(title); item.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); interactive(item); FrameLayout tile = new FrameLayout(getContext()); tile.setBackground(ClientUi.shape(getContext(), SOFT, 14)); tile.addView(image(icon, PRIMARY), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)); item.addView(tile, new LayoutParams(dp(42), dp(42))); TextView label = text(title, 11, INK, false); label.setGravity(Gravity.CENTER); label.setMaxLines(2); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LayoutParams labelLp = new LayoutParams(-1, -2); labelLp.topMargin = dp(8); item.addView(label, labelLp); item.setMinimumHeight(dp(76)); row.addView(item, new LayoutParams(0, -2, 1)); }
        /**
         * A divider is inserted only when the group already has children, so the first row has
         * none. Two rows leave three children: row, divider, row. The divider is inset 45dp on the
         * left and 14dp on the right.
         */
        private void row(LinearLayout group, String title, int id, int icon) { if (group.getChildCount() > 0) { View line = new View(getContext()); line.setBackgroundColor(LINE); LayoutParams lp = new LayoutParams(-1, dp(1)); lp.leftMargin = dp(45); lp.rightMargin = dp(14); group.addView(line, lp); } LinearLayout view = new LinearLayout(getContext()); view.setId(id); view.setGravity(Gravity.CENTER_VERTICAL); view.setPadding(dp(14), dp(12), dp(14), dp(12)); view.setMinimumHeight(dp(48)); view.setContentDescription(title); view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); interactive(view); view.addView(image(icon, PRIMARY), new LayoutParams(dp(19), dp(19))); TextView label = text(title, 14, INK, false); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LayoutParams labelLp = new LayoutParams(0, -2, 1); labelLp.leftMargin = dp(11); labelLp.rightMargin = dp(8); view.addView(label, labelLp); view.addView(image(R.drawable.hoplink_chevron_right, MUTED), new LayoutParams(dp(16), dp(16))); group.addView(view, new LayoutParams(-1, -2)); }

        /**
         * membershipLoaded picks among three states, and expiryDate must be non-null when it is
         * true. Not loaded: loading text, hidden expiry and remaining lines, and a view label on
         * the button. Loaded with an empty expiry date (the code's lifetime case): an activation
         * prompt, remaining hidden, and an activate label. Loaded with a date: "<date> 到期", then
         * either "剩余 <daysLeft>" when hasExpiry holds or a renew prompt, with a renew label. It
         * also clears the retry setup left by membershipFailed.
         */
        void bindProfile(String profileName, String profileUid, String profileMember, String expiryDate, String daysLeft, boolean membershipLoaded, boolean hasExpiry) { toolbar.setTitle(""); toolbar.setNavigationIcon(null); toolbar.setContentInsetsRelative(0, 0); if (Build.VERSION.SDK_INT >= 24) toolbar.setContentInsetStartWithNavigation(0); name.setText(profileName); gid.setText("UID: " + profileUid); findViewById(R.id.ref_click_copy_gid).setContentDescription("复制账号 UID：" + profileUid); boolean lifetime = membershipLoaded && expiryDate.isEmpty(); member.setText(!membershipLoaded ? "正在获取会员状态" : profileMember); expiry.setText(!membershipLoaded ? "" : lifetime ? "开通后即可使用" : expiryDate + " 到期"); expiry.setVisibility(membershipLoaded ? View.VISIBLE : View.GONE); expiry.setMinHeight(0); expiry.setOnClickListener(null); expiry.setClickable(false); expiry.setFocusable(false); remaining.setText(hasExpiry ? "剩余 " + daysLeft : membershipLoaded && !lifetime ? "续费后继续使用" : ""); remaining.setVisibility(membershipLoaded && !lifetime ? View.VISIBLE : View.GONE); ((TextView) findViewById(R.id.ref_drawer_go_purchase)).setText(!membershipLoaded ? "查看" : lifetime ? "开通" : "续费"); }
        /**
         * findViewById returning null or a non-group view makes instanceof false, so the method
         * returns without changes. Otherwise the description and every direct TextView child get
         * the same text, chosen by newUserConvenient.
         */
        void bindBenefits(boolean newUserConvenient) { View benefits = findViewById(R.id.ref_get_free_trial_member); if (!(benefits instanceof ViewGroup)) return; String delivered = newUserConvenient ? "免费领会员" : "新用户福利"; benefits.setContentDescription(delivered); ViewGroup container = (ViewGroup) benefits; for (int index = 0; index < container.getChildCount(); index++) if (container.getChildAt(index) instanceof TextView) ((TextView) container.getChildAt(index)).setText(delivered); }
        /**
         * Only AVAILABLE enables the shortcut; any other state disables it and dims it to 38%
         * opacity. The spoken description appends ReferralEligibility.hint(state), and API 30+
         * also gets a state description. The constructor calls this only after the shortcut row
         * exists, since findViewById would otherwise find nothing.
         */
        void bindReferralEligibility(ReferralEligibility.State state){View field=findViewById(R.id.ref_drawer_input_referrerID);boolean allowed=state==ReferralEligibility.State.AVAILABLE;field.setEnabled(allowed);field.setClickable(allowed);field.setFocusable(allowed);field.setAlpha(allowed?1f:.38f);field.setContentDescription("填写推荐ID，"+ReferralEligibility.hint(state));if(Build.VERSION.SDK_INT>=30)field.setStateDescription(allowed?"可填写":"不可填写");}

        // Turns the expiry line into a retry target at least 44dp tall.
        void membershipFailed(Runnable retry){
            // Name, UID, remaining line and button label keep whatever the last bindProfile set.
            member.setText("会员状态获取失败");
            expiry.setText("点此重试");
            expiry.setVisibility(View.VISIBLE);
            // The 44dp minimum and vertical centering apply only until bindProfile resets the
            // minimum height to 0.
            expiry.setMinHeight(dp(44));
            expiry.setGravity(Gravity.CENTER_VERTICAL);
            expiry.setFocusable(true);
            // Setting a listener also makes the view clickable. The retry passed in must be
            // non-null by the time the line is tapped, since the lambda calls it directly.
            expiry.setOnClickListener(view->retry.run());
        }
    }
}
