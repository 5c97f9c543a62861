/*
 * Pairs a new device and binds it to the signed-in user. The steps are: wait for the phone's
 * address to contain 192.168.4, send the device a cmd 16 message with the network credentials over
 * a socket thread, find the device by UDP once the phone is on the target network, and register it
 * with the vendor server. A Handler posts the stateMachine runnable every two seconds, and each
 * tick acts on the shared state field. That field is also written by the socket and UDP listener
 * callbacks, the scan callback and the HTTP callbacks. currPercent serves both as the progress bar
 * value and as the timeout clock for each stage. The network receiver pauses or resumes ticking,
 * and the run ends by loading a complete or fail fragment and stopping the ticks.
 */
package led.am.doit.dohome.Service.Configure;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import led.am.doit.dohome.Activity.BaseFragmentActivity;
import led.am.doit.dohome.Activity.MainActivity;
import led.am.doit.dohome.Bean.UserBean;
import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.Interface.UdpScanInterface;
import led.am.doit.dohome.Networking.UdpScan;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Receiver.NetworkConnectChangedReceiver;
import led.am.doit.dohome.Receiver.NetworkReceiverManager;
import led.am.doit.dohome.Utilities.Constants;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MyStatusBarUtil;
import led.am.doit.dohome.Utilities.Storage;
import led.am.doit.dohome.Utilities.TimezoneHelper;
import led.am.doit.dohome.Utilities.ToastUtil;
import led.am.doit.dohome.Utilities.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks from SocketConnectThread and UdpReceiveThread arrive on their own threads, so those
 * that touch views wrap the work in runOnUiThread.
 */
public class ConfigureActivity extends BaseFragmentActivity implements View.OnClickListener,
        NetworkConnectChangedReceiver.NetworkStateChanged,
        UdpReceiveThread.Listener, SocketConnectThread.Listener {
    /**
     * Progress value at which the IP wait gives up. The first stage adds 0.5 per 2 s tick, so it
     * fails after 24 ticks, about 48 s; the socket and token stages also pin the bar at this
     * value.
     */
    private static final int START_CREATE_SOCK_TIME = 12;
    private static final String TAG = "ConfigureActivity";

    private TextView tv_title;

    private int state = 0;
    private final int interval_half_sec = 500;
    /**
     * Tick period in ms for the state machine, also used as the delay before a bind retry.
     */
    private final int interval = 2000;
    /**
     * Progress shown to the user and also each stage's timeout clock; the stage code adds to it or
     * sets it on every tick.
     */
    private float currPercent = 0.f;
    /**
     * Gates setSubMessage output; a triple tap on the title bar toggles it.
     */
    public boolean ShowLog = false;

    private FragmentManager fragmentManager = null;
    private ConfiguringFragment mConfiguring = null;
    private ConfigureFailFragment mConfigurFail = null;

    private UdpScan udpScanThread = null;
    private UdpReceiveThread udpThread;
    private SocketConnectThread socketConnectThread;

    private Handler processTimer = new Handler();
    /**
     * Keeps startProcessTimer from posting a second chain of ticks, which would double the tick
     * rate since every tick re-posts itself.
     */
    private boolean isProcTimerStart = false;
    /**
     * Set once the first bind request is sent, so later ticks in State_bindDev send no more;
     * retries come from the failure callback instead.
     */
    private boolean isBinding = false;
    /**
     * Each step header is logged once, though its state repeats over several ticks.
     */
    private boolean IsStep1_Send = false;
    private boolean IsStep2_Send = false;
    private boolean IsStep3_Send = false;
    private boolean IsStep4_Send = false;
    /**
     * True until the phone is first seen on the target network, so the continue note is logged
     * once.
     */
    private boolean IsWaitforRouter = true;

    private NetworkReceiverManager nwManager;
    private WifiManager mWifiManager;
    /**
     * SSID that AutoConnectWifi last tried; a repeat request for it returns true without another
     * attempt.
     */
    private String mLastSSID = "";


    public ConfigureActivity() {
        ssid = null;
        password = null;
    }

    private String bssid;
    private String ssid;
    private String password;
    /**
     * Device id and network expected after the handoff. They start from the launching bundle and
     * may be replaced by the device's cmd 16 reply in getSocketResponse.
     */
    private String targetDevId;
    private String targetSSID;
    private String targetPswd;


    /**
     * Counts the phone as attached when its address string contains 192.168.4, and logs the
     * address on success; called on each first-stage tick.
     */
    private boolean checkIp() {
        String strIp = Utils.getIPAddress(this);
        boolean isOk = strIp.contains("192.168.4");
        if (isOk) {
            mConfiguring.addConfigureState("            Get IP:" + strIp);
        }
        return isOk;
    }


    public String getDevId() {
        return devId;
    }

    public String getDevName() {
        return devName;
    }

    /**
     * Filled by parseDeviceInfo from the device's pong reply and sent to the server in
     * onBindDevice; null until then.
     */
    private String devId = null;
    private String devKey = null;
    private String devName = null;
    private String devType = null;
    private String companyId = null;

    /**
     * Needs devType already set, since contains on null throws. Plug markers are checked before
     * fan markers, so a type holding both gets the plug icon, and any other type gets the light
     * icon; e.g. "X_WIND" gives ic_wind.
     */
    public int getDevIcon() {
        if (devType.contains("_DT-PLUG") || devType.contains("_RECPTC") || devType.contains("_SWITCH"))
            return R.drawable.ui4_plug;
        if (devType.contains("_WIND")  || devType.contains("_ASPED"))
            return R.drawable.ic_wind;
        return R.drawable.ui4_light_color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);

        Intent intent = getIntent();
        // The launching intent must carry a bundle named bundle, because getBundleExtra returns
        // null otherwise and the getString calls throw.
        Bundle bundle = intent.getBundleExtra("bundle");
        bssid = bundle.getString("bssid");
        ssid = bundle.getString("ssid");
        password = bundle.getString("password");
        // The target network starts as the one the user entered; the socket reply can override it.
        targetSSID = ssid;
        targetPswd = password;
        targetDevId = bundle.getString("bakDevId");
        initTopbar();
        mConfiguring = new ConfiguringFragment();
        mConfigurFail = new ConfigureFailFragment();
        // The configuring log is on screen before the first tick, which runs two seconds later.
        loadFragment(mConfiguring);
        startProcessTimer();


        // The device list's UDP thread is stopped while pairing runs, and onDestroy starts it
        // again.
        DeviceFragment.stopUdpThread();

        nwManager = new NetworkReceiverManager(this);
        nwManager.registerNetworkConnectChangeReceiver();
        nwManager.getNWRecever().setOnNetworkStateChanged(this);
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        mCompleteAudio = mSoundPool.load(this, R.raw.cash, 1);
        mVibrator=(Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void initTopbar() {
        MyStatusBarUtil.setLightStatusBar(this, true);
        tv_title = findViewById(R.id.topbar_title);
        tv_title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        tv_title.setText(getString(R.string.auto_connect));
        findViewById(R.id.topbar_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.topbar_root).setOnClickListener(this);
    }

    public void setTitle(String s) {
        tv_title.setText(s);
    }

    /**
     * Replaces the content area and keeps the old fragment on the back stack.
     * commitAllowingStateLoss lets ticks that fire after the activity's state is saved still
     * switch pages, though such a change is not restored.
     */
    public void loadFragment(Fragment f) {
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.configure_content, f);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Relies on fragmentManager having been set by loadFragment, which onCreate calls; a null
     * fragment is ignored.
     */
    public void removeFrag(Fragment f) {
        if (f == null)
            return;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(f);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void startProcessTimer() {
        if (isProcTimerStart) return;
        isProcTimerStart = true;

        processTimer.postDelayed(stateMachine, interval);
    }

    /**
     * Removes only the pending tick. A tick that is already running still reaches its own
     * postDelayed unless it returns early, as the end states do.
     */
    private void pauseProcessTimer() {
        processTimer.removeCallbacks(stateMachine);
        isProcTimerStart = false;
    }

    // Parses a "cmd=pong&key=value&..." reply from the target device
    private boolean parseDeviceInfo(String res) {
        System.out.println("~~~>  parseDeviceInfo " + targetDevId + ": " + res);
        // Only a pong holding the expected device id counts, and targetDevId must be non-null here
        // since contains(null) throws. Other replies leave the fields untouched and return false.
        if (res.contains(targetDevId) && res.contains("cmd=pong")) {
            // CRLF is removed first so the last value carries no line ending.
            res = res.replace("\r\n", "");
            String[] items = res.split("&");
            for (String item : items) {
                if (item.contains("=")) {
                    // Keys are matched by substring, and the value is the text after the first '='
                    // up to any second one; e.g. "device_id=A1" sets devId to "A1". Fields absent
                    // from the reply keep earlier values, yet the method still returns true.
                    if (item.contains("device_id"))
                        devId = item.split("=")[1];
                    if (item.contains("device_key"))
                        devKey = item.split("=")[1];
                    if (item.contains("device_name"))
                        devName = item.split("=")[1];
                    // Both spellings of the company key are accepted.
                    if (item.contains("compandy_id") || item.contains("company_id"))
                        companyId = item.split("=")[1];
                    if (item.contains("device_type"))
                        devType = item.split("=")[1];
                }
            }
            return true;
        }
        return false;
    }

    private boolean isWifiChangeToast = false;
    @Override
    public void OnNetworkStateChanged(String ssid) {
        System.out.println("#####  ssid: " + ssid + ", stat: " + state + ", conn:" + Utils.isWifiConnect(this));
        // Ignored before the UDP stage, while the phone is expected to stay on the device's
        // address range.
        if (state < State_udpWaitSend)
            return;
        if (!ssid.equals(targetSSID)) {
            if (!isWifiChangeToast) {
                isWifiChangeToast = true;
            }
            // The prompt appears and ticking pauses only if AutoConnectWifi returns false, so the
            // percent timeout stops advancing while the user is in settings.
            if (!AutoConnectWifi(targetSSID)) {
                new XPopup.Builder(ConfigureActivity.this)
                        .dismissOnTouchOutside(false)
                        .asConfirm(getString(R.string.wrong_ssid) + ":" + ssid,
                                getString(R.string.wrong_ssid_content) + ": " + targetSSID,
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        Utils.goToWiFiSettingsView(ConfigureActivity.this);
                                    }
                                }, new OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        // Restarting the ticks with State_error makes the next
                                        // tick show the fail page with the logs so far.
                                        startProcessTimer();
                                        state = State_error;
                                        mConfigurFail.setConfigureState("设备没连上路由", getString(R.string.user_cancel_pairing), mConfiguring.getLogs());
                                    }
                                })
                        .setConfirmText(getString(R.string.goto_settings))
                        .setCancelText(getString(R.string.quit))
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
                pauseProcessTimer();
            }
        } else
        {
            System.out.println("~~~>  继续配网");
            if (IsWaitforRouter) {
                IsWaitforRouter = false;
                setSubMessage(getString(R.string.wifi_config_title)+": " + ssid + ", "+ getString(R.string.continue_process));
            }
            // Resumes ticking after a pause; it does nothing if the timer was never paused.
            startProcessTimer();
        }
    }

    // Tries once per SSID to switch back to an already saved network
    private boolean AutoConnectWifi(String SSID)
    {
        if (SSID.equals(mLastSSID))
            return true;
        mLastSSID = SSID;
        if (mWifiManager == null)
            return false;
        mWifiManager.startScan();
        List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
        if(wifiConfigurations==null)
            return false;
        for (WifiConfiguration config : wifiConfigurations) {
            if (config == null)
                continue;
            if (null != config.SSID && config.SSID.equals("\"" + SSID+ "\"")) {
                int netId = config.networkId;
                return mWifiManager.enableNetwork(netId, true);
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceFragment.startUdpThread();
        mSoundPool.release();
        // The state machine and the socket and UDP threads end with the screen.
        pauseProcessTimer();
        setSocketconnectThreadNull();
        stopUdpThreads();

        // Resets bind bookkeeping; bindCount limits the bind retries in onBindDevice.
        bindCount = 0;
        isBinding = false;
        if (mConfiguring != null) {
            mConfiguring = null;
        }
        if (mConfigurFail != null) {
            mConfigurFail = null;
        }

        // The end states may already have deregistered the receiver, so a failure here is logged
        // and ignored.
        try {
            nwManager.deregisterNetworkConnectChangeReceiver();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "deregisterNetworkConnectChangeReceiver exception");
        }
    }

    @Override
    public void showTips(int messageId) {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new XPopup.Builder(ConfigureActivity.this)
                        .dismissOnTouchOutside(false)
                        .asConfirm(getString(R.string.note), getString(messageId), null)
                        .hideCancelBtn()
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();
            }
        });
    }

    @Override
    public void configFail(String subTitle, String info) {
        // The state changes at once and the socket thread is stopped. The fail page text is set on
        // the UI thread, and the next tick shows that page.
        state = State_error;
        setSocketconnectThreadNull();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mConfigurFail.setConfigureState(subTitle, info, mConfiguring.getLogs());
            }
        });
    }

    @Override
    public void setSubMessage(String subMsg) {
        // Detail lines are shown only while ShowLog is on; when it is off they are dropped, not
        // queued.
        if (ShowLog)
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mConfiguring.addConfigureState("            " + subMsg);
                }
            });
    }

    @Override
    public void setMessage(String cmd){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mConfiguring.addConfigureState(cmd);
            }
        });
    }

    @Override
    public void setState(int state){
        // Only stores the value; the next tick acts on it.
        this.state = state;
    }

    @Override
    public void setSocketconnectThreadNull(){
        // Stops and drops the socket thread, so State_connSocket would create a new one if it were
        // reached again.
        if (socketConnectThread != null)
            socketConnectThread.forceStop();
        socketConnectThread = null;
    }

    /**
     * Repeated calls do nothing once both fields are null, which State_bindDev relies on by
     * calling this every tick.
     */
    private void stopUdpThreads() {
        if (udpScanThread != null) {
            udpScanThread.setStop();
            udpScanThread = null;
        }
        if (udpThread != null) {
            udpThread.setStop();
            udpThread = null;
        }
    }

    @Override
    public void getSocketResponse(String responseJSON){
        // Only a cmd 16 reply is read. The device's ssid and pass replace the targets, and dev_id
        // replaces targetDevId. A missing key throws JSONException, which is caught after any
        // earlier field has already changed.
        if(responseJSON.contains("\"cmd\":16")) {
            try {
                JSONObject jsonObject = new JSONObject(responseJSON);
                if(responseJSON.contains("ssid"))
                {
                    targetSSID = jsonObject.getString("ssid");
                    targetPswd = jsonObject.getString("pass");
                }
                if(responseJSON.contains("dev_id"))
                    targetDevId = jsonObject.getString("dev_id");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceiveUdpDatas(String str) {

        // Passive listener path: a matching pong moves to State_bindDev, and the next tick starts
        // binding.
        if (parseDeviceInfo(str))
        {
            setSubMessage("Receive from dev, start bind!");
            state = State_bindDev;
        }
    }


    /**
     * Uptimes of the last three title taps, oldest first.
     */
    long[] mHits = new long[3];
    // Three quick taps on the title bar toggle the pairing log
    private void doMultiClickTask()
    {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // Fires when the oldest of three taps is within 500 ms of now; e.g. taps at 1000, 1200 and
        // 1400 ms give 1000 >= 900. Clearing the array makes a fourth tap start a new count.
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            ShowLog = !ShowLog;
            ToastUtil.showToast(ConfigureActivity.this, ShowLog ? "显示配网日志" : "关闭配网日志");
            mHits = null;
            mHits = new long[3];
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_left: {
                finish();
                break;
            }
            case R.id.topbar_root: {
                doMultiClickTask();
            }
        }
    }

    /**
     * Registers the found device with the vendor server by a GET that carries the user's open id
     * and token plus the fields from parseDeviceInfo, each URL-encoded.
     */
    private void onBindDevice() {
        UserBean user = Storage.getUser(this);
        if (user == null){
            mConfiguring.addConfigureState(getString(R.string.load_error));
            state = State_over;
            return;
        }
        String id = user.getOpenId();
        String token = user.getToken();
        Request request = new Request.Builder()
                .get()
                .url(Constants.VENDOR_SERVER + "/mobile_app/device_bind.php" +
                        "?open_id=" + Uri.encode(id) +
                        "&token=" + Uri.encode(token) +
                        "&device_id=" + Uri.encode(devId) +
                        "&device_name=" + Uri.encode(devName) +
                        "&app_id=YOUR_APP_ID&device_type=" + Uri.encode(devType) +
                        "&company_id=" + Uri.encode(companyId) +
                        "&device_key=" + Uri.encode(devKey) + "&is_del=1")
                .build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A new client is built per call, each with its own pool holding up to 5 idle connections
        // for 10 minutes.
        clientBuilder.connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES));
        OkHttpClient okHttpClient = clientBuilder.build();

        Call call = okHttpClient.newCall(request);
        // Callbacks run on an OkHttp worker thread; each checks isDestroyed and moves to the UI
        // thread before touching fragments or state.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(ConfigureActivity.this.isDestroyed()) return;
                ConfigureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // One retry is allowed. The first failure makes bindCount 1 and re-sends
                        // after two seconds; the second makes it 2 and ends in State_error with
                        // the exception message.
                        if( ++bindCount < 2)
                        {
                            setSubMessage(getString(R.string.rebind_later));
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    onBindDevice();
                                }
                            }, interval);
                        }
                        else {
                            setSubMessage(getString(R.string.bind_failed));
                            mConfigurFail.setConfigureState(getString(R.string.bind_failed), e.getMessage(), mConfiguring.getLogs());
                            state = State_error;
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread before posting, since reading it can
                // block.
                final String res = response.body().string();
                if(ConfigureActivity.this.isDestroyed()) return;
                ConfigureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // A ret of "0" or "1", matched as quoted strings, counts as bound; any
                        // other reply goes to the fail page with the raw text.
                        if(res.contains("\"ret\":\"0\"")||res.contains("\"ret\":\"1\"")) {
                            setSubMessage(getString(R.string.add_dev_ok));
                            state = State_over;
                        }
                        else
                        {
                            setSubMessage(getString(R.string.bind_failed));
                            setSubMessage("(error: "+ res + ")");
                            mConfigurFail.setConfigureState(getString(R.string.bind_failed), res, mConfiguring.getLogs());
                            state = State_error;
                        }
                    }
                });
            }
        });
    }
    private SoundPool mSoundPool;
    private int mCompleteAudio;
    private Vibrator mVibrator;



    // Pairing states, also set from the socket thread through setState()
    private final int State_connWifi = 0;
    private final int State_connSocket = 1;
    private final int State_reqToken = 2;
    private final int State_udpWaitSend = 3;
    private final int State_bindDev = 4;
    private final int State_over = 5;
    private final int State_error = 6;
    private int bindCount = 0;

    /**
     * One tick acts on state and then re-posts itself after interval, unless a terminal state
     * returns first.
     */
    private Runnable stateMachine = new Runnable() {
        @Override
        public void run() {

            System.out.println("~~~>  run state machine " + currPercent + "% ,state:" + state);
            switch (state) {
                case State_connWifi:
                    // Adds 0.5 per tick until an address in range appears or 12 is reached.
                    currPercent += 0.5f;
                    if (!IsStep1_Send) {
                        IsStep1_Send = true;
                        mConfiguring.addConfigureState("step1: " + getString(R.string.get_ip_now));
                    }
                    mConfiguring.setPercent(currPercent);
                    if (checkIp())
                        state = State_connSocket;
                    else if (currPercent >= START_CREATE_SOCK_TIME) {
                        state = State_error;
                        mConfigurFail.setConfigureState(getString(R.string.timeout), getString(R.string.not_get_ip), mConfiguring.getLogs());
                    }
                    break;
                case State_connSocket:
                    // While a socket thread exists, each tick only waits; leaving this state is
                    // left to the thread's callbacks.
                    if (socketConnectThread != null)
                        break;
                    currPercent = START_CREATE_SOCK_TIME;
                    mConfiguring.setPercent(currPercent);
                    if (!IsStep2_Send) {
                        IsStep2_Send = true;
                        mConfiguring.addConfigureState("step2: " + getString(R.string.create_conn_with_dev));
                    }
                    socketConnectThread = new SocketConnectThread();
                    socketConnectThread.setContext(ConfigureActivity.this);
                    socketConnectThread.setListener(ConfigureActivity.this);
                    LogUtil.e("CMD_16", "========== BSSID: " + bssid);
                    TimezoneHelper.getLocTimeZone();
                    // Credentials are escaped by JSONObject.quote and the line ends in CRLF.
                    // TimezoneHelper runs just before Globals.LocTimeZone's two entries are
                    // written as tz and tzMinute.
                    String cmd16 = "{\"cmd\":16,\"ssid\":" + JSONObject.quote(ssid) + ",\"pass\":" + JSONObject.quote(password) + ",\"tz\":" + Globals.LocTimeZone[0] + ",\"tzMinute\":" + Globals.LocTimeZone[1] + "}\r\n";
                    // When a BSSID is known, the same message also carries it, quoted as given.
                    if (bssid != null)
                        cmd16 = "{\"cmd\":16,\"ssid\":" + JSONObject.quote(ssid) + ",\"pass\":" + JSONObject.quote(password) + ",\"bssid\":\"" + bssid + "\",\"tz\":" + Globals.LocTimeZone[0] + ",\"tzMinute\":" + Globals.LocTimeZone[1] + "}\r\n";
                    socketConnectThread.setRouterCmd(cmd16);
                    socketConnectThread.start();
                    break;
                case State_reqToken:
                    // Stops the socket thread, logs the targets and moves to the UDP stage, whose
                    // first tick counts up from 12 percent.
                    currPercent = START_CREATE_SOCK_TIME;
                    setSocketconnectThreadNull();
                    mConfiguring.setPercent(currPercent);
                    setSubMessage(getString(R.string.info_sent));
                    setSubMessage("SSID: " + targetSSID + ", PWD: " + targetPswd);
                    state = State_udpWaitSend;
                    break;
                case State_udpWaitSend:
                    if (!IsStep3_Send) {
                        IsStep3_Send = true;
                        mConfiguring.addConfigureState("step3: " + getString(R.string.scan_device));
                    }
                    // Passive listening starts on the first UDP tick and runs until the device is
                    // found or time runs out.
                    if (udpThread == null) {
                        udpThread = new UdpReceiveThread();
                        udpThread.setListener(ConfigureActivity.this);
                        udpThread.start();
                        setSubMessage("被动监听UDP");
                    }
                    // Adds 2 per tick from 12. The tenth tick reaches 32 and starts ping
                    // broadcasts to port 6091 (about 20 s), later ticks resend, and the 44th tick
                    // reaches 100 and fails (about 88 s).
                    currPercent += 2.0f;
                    if (currPercent > 30f) {
                        if (udpScanThread == null) {
                            udpScanThread = new UdpScan(ConfigureActivity.this, "cmd=ping\r\n", 6091, new UdpScanInterface() {
                                @Override
                                public void scanDone(String data) {
                                    // Active scan path: a matching pong moves to binding and stops
                                    // the scan; State_bindDev stops the passive thread.
                                    if (parseDeviceInfo(data)) {
                                        setSubMessage("Find dev in ScanThread");
                                        state = State_bindDev;
                                        udpScanThread.setStop();
                                        udpScanThread = null;
                                    }
                                }
                            });
                            udpScanThread.start();
                            setSubMessage("主动发送UDP广播");
                        } else {
                            udpScanThread.udpSend();
                        }
                    }
                    if (currPercent >= 100f) {
                        currPercent = 100f;
                        state = State_error;
                        setSubMessage(getString(R.string.dev_not_found));
                        mConfigurFail.setConfigureState(getString(R.string.dev_not_found), getString(R.string.pswd_you_input) + ":" + targetPswd + ",\n" + getString(R.string.local_dev_not_found), mConfiguring.getLogs());
                        stopUdpThreads();
                    } else {
                        mConfiguring.setPercent(currPercent);
                    }
                    break;

                case State_bindDev:
                    stopUdpThreads();
                    // Later ticks wait here while the first request is pending, until a callback
                    // sets State_over or State_error.
                    if (isBinding)
                        break;
                    if (!IsStep4_Send) {
                        IsStep4_Send = true;
                        mConfiguring.addConfigureState("step4: " + getString(R.string.dev_found));
                    }
                    onBindDevice();
                    isBinding = true;
                    break;

                case State_over:
                    // Terminal step: show the complete page, vibrate 300 ms, drop the receiver and
                    // stop ticks; the return skips re-posting.
                    mConfiguring.addConfigureState("step5: " + getString(R.string.pairing_complete));
                    mConfiguring.setPercent(100);
                    LogUtil.e(TAG, "finish pairing!");

                    loadFragment(new ConfigureCompleteFragment());
                    mVibrator.vibrate(300);

                    try {
                        nwManager.deregisterNetworkConnectChangeReceiver();
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "deregisterNetworkConnectChangeReceiver exception" );
                    }
                    pauseProcessTimer();
                    return;
                case State_error:
                    // The fail page text was already set where the error was found; this tick only
                    // shows it and stops.
                    loadFragment(mConfigurFail);
                    mVibrator.vibrate(300);
                    try {
                        nwManager.deregisterNetworkConnectChangeReceiver();
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "deregisterNetworkConnectChangeReceiver exception" );
                    }
                    pauseProcessTimer();
                    return;
            }
            // Non-terminal states continue every two seconds.
            processTimer.postDelayed(stateMachine, interval);
        }
    };
}
