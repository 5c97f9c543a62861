/*
 * Logs the broadcasts a push service sends to the app and picks each event's fields out of the
 * intent extras by action. onReceive logs the whole extras bundle through printBundle, then
 * matches the action against six fixed action strings and reads the values that belong to it. Any
 * other action is logged as unhandled. Only the ID of a received notification outlives the call,
 * in mNotificationId.
 */
package led.am.doit.dohome.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;

import led.am.doit.dohome.Utilities.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {
    /**
     * Holds the ID of the latest NOTIFICATION_RECEIVED broadcast, read as an int; it stays 0 until
     * one arrives and is overwritten by each later one.
     */
    private int mNotificationId;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The branches below read from bundle without a null check, so an exception from a
        // broadcast without extras, or from any read, lands in the catch below and is logged
        // rather than thrown out of the receiver.
        try {

            Bundle bundle = intent.getExtras();
            LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

                String mMessageId = bundle.getString("cn.jpush.android.MSG_ID");
                String mMessageTitle = bundle.getString("cn.jpush.android.TITLE");
                String mMessageContent = bundle.getString("cn.jpush.android.MESSAGE");
                String mMessageExtra = bundle.getString("cn.jpush.android.EXTRA");

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] 接收到推送下来的通知的ID: " + bundle.getInt("cn.jpush.android.NOTIFICATION_ID"));
                mNotificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");

                String mNotificationTitle = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
                String mNotificationAlert = bundle.getString("cn.jpush.android.ALERT");
                String mNotificationExtras = bundle.getString("cn.jpush.android.EXTRA");

                // webview 的路径
                String mWebPath = bundle.getString("cn.jpush.android.HTML_PATH");
                // 保存的本地资源
                String htmlRes = bundle.getString("cn.jpush.android.HTML_RES");
                // HTML_RES is a comma-separated list: a missing value gives an empty array, and a
                // value such as "a.png,b.css" gives the two entries a.png and b.css.
                String hmResources[] = htmlRes == null ? new String[0] : htmlRes.split(",");

                String mBigText = bundle.getString("cn.jpush.android.BIG_TEXT");
                String mBigPicPath = bundle.getString("cn.jpush.android.BIG_PIC_PATH");
                String mNotificationPriority = bundle.getString("cn.jpush.android.NOTI_PRIORITY");

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] 用户点击打开了通知");

                int mOpenedNotificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                String mOpenedTitle = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
                String mOpenedAlert = bundle.getString("cn.jpush.android.ALERT");
                String mOpenedExtras = bundle.getString("cn.jpush.android.EXTRA");

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Read from the intent directly, with false used when the extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                LogUtil.e(LogUtil.JPUSH, "[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);

            } else {
                LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            LogUtil.e(LogUtil.JPUSH, "[JPushReceiver] onReceive failed: " + e);
        }
    }

    private void processCustomMessage(Context context, Bundle bundle) {

    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one line per extra, each starting with a newline so the result can follow a log
        // prefix; keys with known types use their typed getter, and all others use the generic
        // get.
        StringBuilder sb = new StringBuilder();
        // A null bundle yields an empty string rather than an exception.
        if (bundle == null)
            return sb.toString();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID"))
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));

            else if (key.equals("cn.jpush.android.CONNECTION_CHANGE"))
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));

            else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or missing EXTRA adds no line to the dump; only a separate log entry
                // marks it.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    LogUtil.e(LogUtil.JPUSH, "This message has no Extra data");
                    continue;
                }

                try {
                    // EXTRA is expanded into one line per JSON key, e.g. {"a":1,"b":"x"} adds
                    // "key:cn.jpush.android.EXTRA, value: [a - 1]" and a matching line for b.
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // After a parse failure the loop goes on, so the remaining keys of the bundle
                    // are still dumped.
                    LogUtil.e(LogUtil.JPUSH, "Get message extra JSON error!");
                }

            } else
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
        }

        return sb.toString();
    }

}
