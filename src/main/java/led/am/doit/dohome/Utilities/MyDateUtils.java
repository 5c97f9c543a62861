/*
 * Sends a HEAD request to the vendor server on OkHttp's own thread. The callback then writes the
 * Globals clock fields, and on request shows a toast through the activity's UI thread.
 */
package led.am.doit.dohome.Utilities;

import android.app.Activity;

import java.io.IOException;
import java.util.Date;

import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.Global.Globals;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class MyDateUtils {

    /**
     * Takes the standard time from the vendor server's clock (the Date of its answer) and keeps it
     * in Globals: BeijingDate, TIME_OFFSET (server minus phone, ms) and SyncTimeComplete.
     */
    public static void SyncBeijingTime(final Activity activity, final boolean showToast) {
        // Only the headers are needed, so HEAD avoids fetching a body.
        Request request = new Request.Builder().head().url(Constants.VENDOR_SERVER + "/").build();
        GlobalApplication.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Callbacks run off the UI thread, so the toast goes through showToastInThread.
                if (showToast)
                    ToastUtil.showToastInThread(activity, "时间同步失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Headers.getDate returns null when the header is absent or cannot be parsed.
                Date date = response.headers().getDate("Date");
                // The body is never read, so the response is closed at once to release the
                // connection.
                response.close();
                if (date == null) {
                    // A missing date takes the failure path, so with showToast set the user sees
                    // the "no Date" message.
                    onFailure(call, new IOException("no Date"));
                    return;
                }
                Globals.BeijingDate = date;
                // For example, a server time of 10:00:05.000 against a phone time of 10:00:00.000
                // gives 5000, and adding that to the phone clock yields server time. The value
                // includes request latency and the header's one-second precision.
                Globals.TIME_OFFSET = date.getTime() - System.currentTimeMillis();
                // The flag is set only after both values are stored.
                Globals.SyncTimeComplete = true;
                if (showToast)
                    ToastUtil.showToastInThread(activity, "时间已同步: " + date);
            }
        });
    }
}
