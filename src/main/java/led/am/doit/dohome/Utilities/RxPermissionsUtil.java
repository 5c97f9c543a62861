/*
 * Handles runtime permission requests in two stages. Permissions already granted are reported at
 * once. The rest go to a headless RequestFragment, added to the activity's manager or to the
 * calling fragment's child manager, which asks the system in onStart and reports the answer
 * through the listener. From the rxpermissions2 library, only its Permission value class is used
 * here, as the argument of onPermissionsAgree.
 */
package led.am.doit.dohome.Utilities;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions. Each granted permission is reported through onPermissionsAgree;
 * a refusal calls onShouldShowRequestPermissionRationale when the system may ask again, else
 * onPermissionsFailCloseAsk.
 */
public class RxPermissionsUtil {
    /**
     * Each request adds a new fragment under this tag; add does not replace one added earlier.
     */
    private static final String TAG = "RxPermissionsUtil";

    public interface OnRequestPermissionListener {
        void onPermissionsAgree(Permission permission);

        void onShouldShowRequestPermissionRationale();

        void onPermissionsFailCloseAsk();
    }

    public static void requestPermissions(FragmentActivity activity, String[] permissions, OnRequestPermissionListener listener) {
        request(activity, activity.getSupportFragmentManager(), permissions, listener);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, OnRequestPermissionListener listener) {
        // The child manager ties the request fragment's life to the calling fragment.
        // requireActivity throws IllegalStateException if the fragment is not attached.
        request(fragment.requireActivity(), fragment.getChildFragmentManager(), permissions, listener);
    }

    private static void request(FragmentActivity activity, FragmentManager fm, String[] permissions, OnRequestPermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            // Each granted permission is reported before any system dialog appears, as a
            // Permission that is granted and has no rationale.
            if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED)
                listener.onPermissionsAgree(new Permission(p, true, false));
            else
                missing.add(p);
        }
        // When every permission is already granted, no fragment is added and neither refusal
        // callback runs.
        if (!missing.isEmpty()) {
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = missing.toArray(new String[0]);
            fragment.listener = listener;
            // commitAllowingStateLoss lets the fragment be added even after the host saved its
            // state; the request then starts in the fragment's onStart.
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
    }

    /** Headless fragment that asks once and removes itself when answered. */
    public static class RequestFragment extends Fragment {
        /**
         * Set by request before the fragment is added, not through arguments. A null permissions
         * value means there is nothing to ask.
         */
        private String[] permissions;
        private OnRequestPermissionListener listener;

        @Override
        public void onStart() {
            super.onStart();
            // permissions is cleared when the answer arrives, so a later onStart, for example
            // after the host restarts, does not ask again.
            if (permissions != null)
                requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            permissions = null;
            boolean refused = false, askAgain = false;
            // For example, with camera granted and location refused while the system still allows
            // asking: onPermissionsAgree is called for camera, then
            // onShouldShowRequestPermissionRationale is called once. Empty arrays give no
            // callbacks, but the fragment is still removed.
            for (int i = 0; i < names.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    listener.onPermissionsAgree(new Permission(names[i], true, false));
                } else {
                    refused = true;
                    // A single refused permission that may still be asked for is enough for the
                    // rationale callback. onPermissionsFailCloseAsk is called only when no refused
                    // permission allows another ask.
                    askAgain |= shouldShowRequestPermissionRationale(names[i]);
                }
            }
            if (refused) {
                if (askAgain)
                    listener.onShouldShowRequestPermissionRationale();
                else
                    listener.onPermissionsFailCloseAsk();
            }
            // The fragment removes itself after every answer, so it does not stay attached once
            // the request is done.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
