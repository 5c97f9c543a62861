/*
 * Collects the router SSID and password for device network setup, after checking that the phone is
 * on a usable Wi-Fi network. Each time the fragment starts, it asks for location permission. Once
 * permission is granted, wifiCheck fills the SSID field or shows a blocking dialog explaining why
 * setup cannot go on. onClick checks the typed values, hands them to the hosting
 * WifiConfigActivity, moves it to the next page, and stores the password under the SSID so
 * wifiCheck can fill it in next time. The isChecking flag, reset in onStart, keeps repeated
 * permission callbacks from stacking dialogs.
 */
package led.am.doit.dohome.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;

import led.am.doit.dohome.Activity.BaseFragmentActivity;
import led.am.doit.dohome.Activity.SpeakerActivity;
import led.am.doit.dohome.Activity.WifiConfigActivity;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.RxPermissionsUtil;
import led.am.doit.dohome.Utilities.Storage;
import led.am.doit.dohome.Utilities.Utils;

public class WifiInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach, so it is non-null for every later callback. onClick also casts it to
     * WifiConfigActivity, so the next button only works when that activity hosts this fragment.
     */
    private BaseFragmentActivity activity;
    private View rootView;

    private Button nextBtn;
    private Button noAppConfigBtn;
    private EditText ssidEditor, pswdEditor;
    private ToggleButton pswdVisibleBtn;

    /**
     * True while wifiCheck has a blocking dialog on screen. While it is true, later permission
     * grants skip the check.
     */
    private boolean isChecking = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity is not a BaseFragmentActivity.
        activity = (BaseFragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_wifi_config_view_new, null);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView, which relies on rootView already
        // having been set there.
        nextBtn = rootView.findViewById(R.id.wifi_config_next_btn);
        nextBtn.setOnClickListener(this);

        ssidEditor = rootView.findViewById(R.id.ssid_input);
        pswdEditor = rootView.findViewById(R.id.pswd_input);

        noAppConfigBtn = rootView.findViewById(R.id.conn_without_app_btn);
        noAppConfigBtn.setOnClickListener(this);

        rootView.findViewById(R.id.change_wifi_btn).setOnClickListener(this);

        pswdVisibleBtn = rootView.findViewById(R.id.pswd_visible_btn);
        pswdVisibleBtn.setOnClickListener(this);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Cleared on every start so that coming back from the settings screen runs the Wi-Fi check
        // again.
        isChecking = false;

        // 需要在申请位置权限后，才能使用系统API（ WifiInfo ）
        locationAuth();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wifi_config_next_btn) {
            // The checks run in order and the first match wins. A placeholder SSID is rejected,
            // then a DoHome_ hotspot, then an empty password. Only after all three pass is the
            // data handed on.
            if (ssidEditor.getText().toString().contains("unknown ssid")) {
                Toast.makeText(getContext(), "Error SSID", Toast.LENGTH_SHORT).show();

            } else if (ssidEditor.getText().toString().contains("DoHome_")) {
                Toast.makeText(getContext(), getString(R.string.hotspot_dohome_is_unsuitable), Toast.LENGTH_SHORT).show();

            } else if (TextUtils.isEmpty(pswdEditor.getText().toString())) {
                // The dialog has no confirm listener and no cancel button, so it only tells the
                // user about the missing password. The page does not change.
                new XPopup.Builder(activity)
                        .dismissOnTouchOutside(false)
                        .asConfirm(getString(R.string.not_input_password), "", null)
                        .hideCancelBtn()
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();

            } else {
                // Passes the SSID and password to the activity before switching to page 1, so the
                // next page can read them. The same pair is then saved, keyed by SSID.
                WifiConfigActivity wifiConfigActivity = (WifiConfigActivity) activity;
                wifiConfigActivity.setRouterInfo(ssidEditor.getText().toString(), pswdEditor.getText().toString());
                wifiConfigActivity.goToNextPage(1);
                Storage.putData(activity, "keyUser", ssidEditor.getText().toString(), pswdEditor.getText().toString());
            }

        } else if (v.getId() == R.id.conn_without_app_btn) {
            // The bundle is nested under the "bundle" extra rather than put directly on the
            // intent. SpeakerActivity has to unwrap it with that key to read speakerIndex.
            Intent intent = new Intent();
            intent.setClass(getContext(), SpeakerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("speakerIndex", 9);
            intent.putExtra("bundle", bundle);
            startActivity(intent);

        } else if (v.getId() == R.id.change_wifi_btn) {
            Utils.goToWiFiSettingsView(activity);

        } else if (v.getId() == R.id.pswd_visible_btn) {

            if (pswdVisibleBtn.isChecked()) {
                // The password is displayed
                pswdEditor.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            } else {
                // Like showing, masking needs both the text class flag and its variation.
                pswdEditor.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        }
    }


    /**
     * 申请位置权限，否则无法获取wifi-SSID信息，某些系统API也需要先申请位置权限后才能使用
     */
    private void locationAuth() {
        // Asks for both coarse and fine location together. The listener methods below run from
        // RxPermissionsUtil depending on the user's answer.
        RxPermissionsUtil.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission p) {
                        // When wifiCheck returns true, a dialog is showing and isChecking stays
                        // set, so no second dialog opens. When it returns false, the check passed
                        // and a later grant may run it again.
                        if (!isChecking) {
                            isChecking = wifiCheck();
                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {

                        // Shown when the user has refused and the system will no longer ask. The
                        // confirm button leads away from the app, while the popup itself cannot be
                        // dismissed by touching outside.
                        new XPopup.Builder(activity)
                                .dismissOnTouchOutside(false)
                                .asConfirm(getString(R.string.action_failed),
                                        getString(R.string.loc_auth_failed),
                                        new OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                Utils.goToWiFiSettingsView(activity);
                                            }
                                        })
                                .setConfirmText(getString(R.string.goto_settings))
                                .bindLayout(R.layout.my_xpopup_confirm)
                                .show();
                    }
                });
    }


    /**
     * 显示一个对话框，确定按钮一直都有，取消按钮可以随时隐藏
     */
    public void showConfirmPopupView(String title, String msg, boolean hideCancel) {
        // The dialog has no confirm listener, so both buttons only close it.
        final ConfirmPopupView confirmPopupView = new XPopup.Builder(activity).dismissOnTouchOutside(false).asConfirm(title, msg, null);
        confirmPopupView.bindLayout(R.layout.my_xpopup_confirm);

        if (hideCancel) {
            // Posted so the lookup runs after the show call below has queued the popup, rather
            // than before its content is in place.
            confirmPopupView.post(new Runnable() {
                @Override
                public void run() {
                    confirmPopupView.getPopupContentView().findViewById(R.id.tv_cancel).setVisibility(View.GONE);
                    confirmPopupView.getPopupContentView().findViewById(R.id.view_divider).setVisibility(View.GONE);
                }
            });
        }

        confirmPopupView.show();
    }


    /**
     * Returns true when it has shown a blocking dialog, and false when the network passed every
     * check and the fields were filled. Each dialog's cancel button finishes the host activity, so
     * the user must either fix the network in settings or leave setup.
     */
    private boolean wifiCheck() {
        // 检测2：WiFi连接检测，需要连接上路由器的情况下才能配网
        if (!Utils.isWifiConnect(activity)) {
            new XPopup.Builder(activity)
                    .dismissOnTouchOutside(false)
                    .asConfirm("",
                            getString(R.string.wifi_not_conn_title),
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // 转到手机设置界面，用户手动连上路由器
                                    Utils.goToWiFiSettingsView(activity);
                                }
                            },
                            new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    activity.finish();
                                }
                            })
                    .setConfirmText(getString(R.string.goto_settings))
                    .bindLayout(R.layout.my_xpopup_confirm)
                    .show();

            return true;

        } else {
            // 在上述wifi连接检测通过后，再尝试获取 SSID
            String s = Utils.getWifiSSID(activity).replace("\"", "");

            // The SSID is written to the field before it is validated, so a rejected value is
            // still visible behind the dialog.
            ssidEditor.setText(s);

            // 检测3：配网连接的路由器
            if (TextUtils.equals(s, "") || s.contains("unknown ssid")) {
                new XPopup.Builder(activity)
                        .dismissOnTouchOutside(false)
                        .asConfirm("",
                                getString(R.string.loc_auth_failed),
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        Utils.goToLocationSettingsView(getContext());
                                    }
                                },
                                new OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        activity.finish();
                                    }
                                })
                        .setConfirmText(getString(R.string.goto_settings))
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();

                return true;

            } else if (s.contains("_5g") || s.contains("_5G")) {
                new XPopup.Builder(activity)
                        .dismissOnTouchOutside(false)
                        .asConfirm("",
                                getString(R.string.wifi_24g_only),
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // 转到手机设置界面，用户手动连上路由器
                                        Utils.goToWiFiSettingsView(activity);
                                    }
                                },
                                new OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        activity.finish();
                                    }
                                })
                        .setConfirmText(getString(R.string.goto_settings))
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();

                return true;

            } else if (s.contains("DoHome_")) {
                new XPopup.Builder(activity)
                        .dismissOnTouchOutside(false)
                        .hasShadowBg(true)
                        .asConfirm("",
                                getString(R.string.hotspot_dohome_is_unsuitable),
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        Utils.goToWiFiSettingsView(activity);
                                    }
                                },
                                new OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        activity.finish();
                                    }
                                })
                        .setConfirmText(getString(R.string.goto_settings))
                        .bindLayout(R.layout.my_xpopup_confirm)
                        .show();

                return true;

            } else {
                // 读取已保存的路由器密码
                String pswd = Storage.getData(activity, "keyUser", ssidEditor.getText().toString());
                if (pswd != null) {
                    pswdEditor.setText(pswd);
                }
            }

            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
