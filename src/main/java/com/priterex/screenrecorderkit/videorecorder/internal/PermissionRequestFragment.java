/*
 * Asks for Android runtime permissions through a headless fragment and reports one grant or deny
 * to an IPermissionRequestCallback. The static requestPermissions either answers at once, or adds
 * a fragment that carries the permission list in its arguments and the listener in a field. In
 * onCreate the fragment either reports a grant straight away or starts the system request.
 * onRequestPermissionsResult then checks that every result was granted. In each path finish clears
 * the listener and removes the fragment.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment {

    /**
     * onRequestPermissionsResult acts only on this code; results with any other code are ignored
     * and the fragment stays attached.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1112;
    private static final String PERMISSION_LIST = "PERMISSION_LIST";
    private IPermissionRequestCallback mListener;

    public void setListener(IPermissionRequestCallback mListener) {
        this.mListener = mListener;
    }

    /**
     * Below Android M permissions are granted at install, so grant is reported without a fragment;
     * an empty list is treated as granted too. The context must be an Activity, since it is cast
     * at the line below.
     */
    public static void requestPermissions(Context context, ArrayList<String> permissions, IPermissionRequestCallback listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions.size() == 0) {
            if (listener != null) {
                listener.onPermissionGrant();
            }
            return;
        }

        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.setListener(listener);

        Activity activity = (Activity) context;
        Bundle data = new Bundle();
        data.putStringArray(PERMISSION_LIST, permissions.toArray(new String[permissions.size()]));
        fragment.setArguments(data);

        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // Adding with container id 0 puts the fragment in no view, so it has no UI.
        fragmentTransaction.add(0, fragment);
        fragmentTransaction.commit();
    }

    /**
     * An empty results array, as the system delivers for an interrupted request, counts as a
     * denial.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The listener is cleared before removal so no later call reaches it; this needs the fragment
     * to still be attached, since getActivity is used.
     */
    public void finish() {
        mListener = null;
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.remove(this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions = getArguments().getStringArray(PERMISSION_LIST);
        // If any permission is missing, the whole list is requested again, not just the missing
        // ones.
        if (!Helper.hasPermissions(getActivity(), permissions)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This is Fragment's own requestPermissions taking the array, not the static
                // method of this class.
                requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
            }
        } else {
            if (mListener != null) {
                mListener.onPermissionGrant();
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                if (verifyPermissions(grantResults)) {
                    if (mListener != null) {
                        mListener.onPermissionGrant();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onPermissionDeny();
                    }
                }
                // The fragment removes itself after either outcome, so each instance answers once.
                finish();
                break;
            default:
                break;
        }
    }
}
