/*
 * Builds the screen for uploading a connection diagnostic log and tracks its progress through five
 * flags. The caller drives those flags by calling loading, ready, busy, pending, success,
 * unchanged, failure or collectionFailed as collection and upload proceed. Each of these methods
 * sets the flags and the visible texts, then update recomputes every button's label and enabled
 * state from the flags alone. Button clicks go to callbacks passed to the constructor, and the
 * caller reads the chosen key through topic() and checks complete().
 */
package com.lorbetro.stability;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogViews {
    public static final class Page extends AuthViews.Shell {
        /**
         * Keys sent for the chosen problem, in the same order as the spinner labels, so a spinner
         * position indexes straight into this array.
         */
        private static final String[] TOPICS = {"connection", "speed", "account", "other"};
        final Spinner topic;
        final TextView summary;
        final TextView receipt;
        private final LinearLayout result;
        final TextView submit;
        final TextView reload;
        final TextView export;
        final TextView copy;
        final TextView notice;
        /**
         * busy covers both collecting and uploading, and collecting tells the two apart for the
         * submit label; ready means details are at hand to upload, failed that the last attempt
         * failed or is unconfirmed, complete that a receipt is shown.
         */
        private boolean busy;
        private boolean collecting;
        private boolean ready;
        private boolean failed;
        private boolean complete;

        public Page(Context context, Runnable back, Runnable submitCallback, Runnable reloadCallback,
             Runnable exportCallback, Runnable copyCallback) {
            super(context, "上传日志", back);
            LinearLayout intro = new LinearLayout(context);
            intro.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout mark = new FrameLayout(context);
            mark.setBackground(ClientUi.shape(context, 0xffedf8fa, 15));
            mark.addView(AuthViews.icon(context, R.drawable.hoplink_profile_upload, 28), new FrameLayout.LayoutParams(AuthViews.dp(context, 28), AuthViews.dp(context, 28), Gravity.CENTER));
            intro.addView(mark, new LinearLayout.LayoutParams(AuthViews.dp(context, 54), AuthViews.dp(context, 54)));
            LinearLayout copyLayout = new LinearLayout(context);
            copyLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams copyLayoutParams = new LinearLayout.LayoutParams(0, -2, 1);
            copyLayoutParams.leftMargin = AuthViews.dp(context, 14);
            intro.addView(copyLayout, copyLayoutParams);
            copyLayout.addView(AuthViews.text(context, "帮助我们定位问题", 21, 0xff17212f, true));
            TextView description = AuthViews.text(context, "上传最近的连接诊断，获取日志编号。", 12, 0xff647780, false);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
            descriptionParams.topMargin = AuthViews.dp(context, 6);
            copyLayout.addView(description, descriptionParams);
            body.addView(intro, new LinearLayout.LayoutParams(-1, -2));
            gap(18);
            LinearLayout status = card(0xffffffff);
            status.addView(AuthViews.text(context, "本次日志", 13, 0xff17212f, true));
            summary = AuthViews.text(context, "正在收集诊断信息…", 13, 0xff647780, false);
            summary.setLineSpacing(AuthViews.dp(context, 5), 1f);
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
            summaryParams.topMargin = AuthViews.dp(context, 10);
            status.addView(summary, summaryParams);
            TextView topicLabel = AuthViews.text(context, "遇到的问题", 12, 0xff17212f, true);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = AuthViews.dp(context, 14);
            status.addView(topicLabel, labelParams);
            topic = new Spinner(context);
            topic.setContentDescription("选择遇到的问题");
            topic.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[]{"连接异常", "速度问题", "登录问题", "其他问题"}));
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(-1, AuthViews.dp(context, 48));
            spinnerParams.topMargin = AuthViews.dp(context, 4);
            status.addView(topic, spinnerParams);
            result = card(0xffedf8fa);
            ((LinearLayout.LayoutParams) result.getLayoutParams()).topMargin = AuthViews.dp(context, 12);
            result.setVisibility(View.GONE);
            result.addView(AuthViews.text(context, "日志已上传", 15, 0xff087ea4, true));
            receipt = AuthViews.text(context, "", 13, 0xff17212f, true);
            receipt.setTextIsSelectable(true);
            LinearLayout.LayoutParams receiptParams = new LinearLayout.LayoutParams(-1, -2);
            receiptParams.topMargin = AuthViews.dp(context, 10);
            result.addView(receipt, receiptParams);
            TextView receiptNotice = AuthViews.text(context, "向客服提供日志编号，即可查找本次诊断。", 12, 0xff647780, false);
            LinearLayout.LayoutParams receiptNoticeParams = new LinearLayout.LayoutParams(-1, -2);
            receiptNoticeParams.topMargin = AuthViews.dp(context, 8);
            result.addView(receiptNotice, receiptNoticeParams);
            copy = AuthViews.button(context, "复制日志编号", false, copyCallback);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(-1, -2);
            copyParams.topMargin = AuthViews.dp(context, 10);
            result.addView(copy, copyParams);
            // The notice is given two lines of text and measured, so its minimum height reserves
            // two lines; the text is then cleared, and later messages of up to two lines appear
            // without shifting the buttons below.
            notice = AuthViews.text(context, "正在更新诊断信息…\n正在更新诊断信息…", 12, 0xffb9424c, false);
            notice.setLineSpacing(AuthViews.dp(context, 2), 1f);
            notice.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            notice.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            notice.setMinHeight(notice.getMeasuredHeight());
            notice.setText("");
            // A polite live region lets screen readers announce each new status message without
            // interrupting.
            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
            noticeParams.topMargin = AuthViews.dp(context, 8);
            body.addView(notice, noticeParams);
            submit = AuthViews.button(context, "上传日志", true, submitCallback);
            submit.setContentDescription("上传连接诊断日志");
            body.addView(submit, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout row = new LinearLayout(context);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.topMargin = AuthViews.dp(context, 8);
            body.addView(row, rowParams);
            reload = AuthViews.button(context, "重新收集", false, reloadCallback);
            export = AuthViews.button(context, "导出到本地", false, exportCallback);
            LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(0, -2, 1);
            reloadParams.rightMargin = AuthViews.dp(context, 8);
            row.addView(reload, reloadParams);
            row.addView(export, new LinearLayout.LayoutParams(0, -2, 1));
            gap(16);
            LinearLayout privacy = card(0xffedf8fa);
            privacy.addView(AuthViews.text(context, "仅用于排查连接问题", 12, 0xff17212f, true));
            TextView details = AuthViews.text(context, "包含 App 与核心版本、系统环境、最近连接诊断、运行记录及脱敏后的崩溃信息。不包含密码、登录凭据、聊天内容或访问记录。", 12, 0xff647780, false);
            details.setLineSpacing(AuthViews.dp(context, 4), 1f);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
            detailParams.topMargin = AuthViews.dp(context, 8);
            privacy.addView(details, detailParams);
            // Every flag starts false, so submit and export stay disabled until ready or
            // failure(..., true) supplies something to upload.
            update();
        }

        String topic() {
            // A position of -1 (nothing selected) or past the end is clamped, so the result is
            // always one of TOPICS, falling back to "connection".
            return TOPICS[Math.max(0, Math.min(TOPICS.length - 1, topic.getSelectedItemPosition()))];
        }

        /**
         * If earlier details are ready they stay on screen and only the notice says they are being
         * refreshed; otherwise the page returns to its blank collecting state.
         */
        void loading() {
            busy = collecting = true;
            if (!ready) {
                failed = complete = false;
                result.setVisibility(View.GONE);
                summary.setText("正在收集诊断信息…");
            }
            notice.setText(ready ? "正在更新诊断信息…" : "");
            notice.setTextColor(0xff647780);
            update();
            // Must follow update(), which disables back while busy, so that leaving the page stays
            // allowed during collection.
            back.setEnabled(true);
        }

        void collectionFailed(String message) {
            busy = collecting = false;
            // Without earlier details there is nothing to upload, so this becomes a non-retryable
            // failure; with them, the old summary stays and only the red notice reports the error.
            if (!ready) {
                failure(message, false);
            } else {
                notice.setText(message);
                notice.setTextColor(0xffb9424c);
                update();
            }
        }

        /**
         * Clears any failure or shown receipt and rebuilds the summary, with ready set so submit
         * becomes enabled.
         */
        void ready(JSONObject details) {
            busy = collecting = false;
            ready = true;
            failed = false;
            complete = false;
            result.setVisibility(View.GONE);
            JSONObject app = details.optJSONObject("metadata");
            if (app == null) {
                app = new JSONObject();
            }
            JSONArray events = details.optJSONArray("events");
            int count = events == null ? 0 : events.length();
            // Missing or unrecognised vpn_state values show as unknown.
            String status = app.optString("vpn_state").equals("connected") ? "已连接"
                    : app.optString("vpn_state").equals("connecting") ? "连接中"
                    : app.optString("vpn_state").equals("disconnecting") ? "断开中"
                    : app.optString("vpn_state").equals("disconnected") ? "未连接" : "未知";
            // For metadata {app_version "1.2", vpn_state "connected"}, three events and
            // schema_version 1, the summary lists 1.2, the Android release, 已连接 and 3 条; schema 2
            // and above add timeline and exit counts, each 0 when its array is absent.
            String text = "App 版本    " + app.optString("app_version")
                    + "\n系统版本    Android " + Build.VERSION.RELEASE
                    + "\n连接状态    " + status
                    + "\n诊断记录    " + count + " 条";
            if (details.optInt("schema_version") >= 2) {
                text += "\n运行记录    " + (details.optJSONArray("timeline") == null
                        ? 0 : details.optJSONArray("timeline").length())
                        + " 条"
                        + "\n退出记录    " + (details.optJSONArray("exits") == null
                        ? 0 : details.optJSONArray("exits").length())
                        + " 条";
            }
            // Identical text is not set again, so a refresh with unchanged details leaves the
            // view's text as it is.
            if (!TextUtils.equals(summary.getText(), text)) {
                summary.setText(text);
            }
            // Restores the topic stored with the details; an absent or unknown topic leaves the
            // user's choice alone.
            for (int index = 0; index < TOPICS.length; index++) {
                if (TOPICS[index].equals(details.optString("topic")) && topic.getSelectedItemPosition() != index) {
                    topic.setSelection(index);
                }
            }
            notice.setText(count == 0 ? "暂未记录连接事件，仍可上传本机的连接状态。" : "");
            notice.setTextColor(0xff647780);
            update();
        }

        /**
         * An earlier upload is unconfirmed, so submit turns into a retry; the topic is locked
         * after update(), which would otherwise re-enable it, matching the notice that a retry
         * reuses the same log.
         */
        void pending() {
            failed = true;
            update();
            notice.setText("上次上传尚未确认。重试会沿用同一份日志，避免重复提交。");
            notice.setTextColor(0xff647780);
            topic.setEnabled(false);
        }

        /**
         * Upload phase: collecting is false, so the submit label reads uploading rather than
         * collecting.
         */
        void busy() {
            busy = true;
            collecting = false;
            failed = false;
            notice.setText("");
            update();
        }

        /**
         * canRetry becomes ready. When false, submit and export stay disabled and only reload can
         * recover; when true, the topic is locked after update() so the retry keeps the same
         * choice.
         */
        void failure(String message, boolean canRetry) {
            busy = collecting = false;
            failed = true;
            ready = canRetry;
            notice.setText(message);
            notice.setTextColor(0xffb9424c);
            update();
            if (canRetry) {
                topic.setEnabled(false);
            }
        }

        /**
         * Unlike ready(), this selects the matching topic even when the spinner already shows it.
         */
        void success(JSONObject response) {
            for (int index = 0; index < TOPICS.length; index++) {
                if (TOPICS[index].equals(response.optString("topic"))) {
                    topic.setSelection(index);
                }
            }
            busy = collecting = false;
            ready = true;
            complete = true;
            failed = false;
            result.setVisibility(View.VISIBLE);
            // received_at is read as epoch milliseconds and shown in the default time zone as
            // month-day hour:minute; a missing value yields the epoch itself.
            receipt.setText(response.optString("code") + "\n接收时间  " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(response.optLong("received_at"))));
            summary.setText("已接收 " + response.optInt("event_count") + " 条诊断\n日志已保存在后台，可通过编号查找。");
            notice.setText("");
            update();
        }

        /**
         * Shows the same display as success; the notice is written afterwards because success
         * clears it.
         */
        void unchanged(JSONObject response) {
            success(response);
            notice.setText("暂无新诊断，已保留上次日志编号。");
            notice.setTextColor(0xff647780);
        }

        boolean complete() {
            return complete;
        }

        /**
         * Submit label priority is busy first, then complete, then failed. Submit needs ready and
         * not busy; export is also off once complete; reload, back and copy are off only while
         * busy; topic is off while busy or complete.
         */
        private void update() {
            submit.setText(busy ? (collecting ? "正在收集…" : "正在上传…") : complete ? "完成" : failed ? "重试上传" : "上传日志");
            submit.setContentDescription(complete ? "完成并返回" : failed ? "重试上传日志" : "上传连接诊断日志");
            submit.setEnabled(!busy && ready);
            // Disabled submit and export are faded to 45% opacity; the other controls get no
            // fading.
            submit.setAlpha(submit.isEnabled() ? 1f : 0.45f);
            reload.setText(complete ? "收集新日志" : "重新收集");
            reload.setEnabled(!busy);
            export.setEnabled(!busy && ready && !complete);
            export.setAlpha(export.isEnabled() ? 1f : 0.45f);
            topic.setEnabled(!busy && !complete);
            back.setEnabled(!busy);
            copy.setEnabled(!busy);
        }
    }
}
