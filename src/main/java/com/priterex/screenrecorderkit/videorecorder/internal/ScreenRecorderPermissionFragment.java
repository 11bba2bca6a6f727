/*
 * Gets the user's consent to screen capture through a transient fragment.
 * requestScreenRecordingPermissionFragment adds the fragment to the activity's content view.
 * onAttach then launches the MediaProjection consent screen. onActivityResult passes the returned
 * Intent, or a PERMISSION_UNAVAILABLE denial, to the listener, then the fragment removes itself.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment
{
    private IScreenRecorderPermissionRequestCallback mListener;
    private MediaProjectionManager mProjectionManager;
    /**
     * onActivityResult acts only on this code; other results are ignored and the fragment stays.
     */
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;

    public static void requestScreenRecordingPermissionFragment(Activity activity, IScreenRecorderPermissionRequestCallback listener)
    {
        ScreenRecorderPermissionFragment fragment = new ScreenRecorderPermissionFragment();
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, fragment);
        // The listener is set before commit, and commit runs asynchronously, so the listener is in
        // place before the fragment attaches and the result arrives.
        fragment.setListener(listener);
        fragmentTransaction.commit();
    }

    /**
     * The context is unused; attaching is simply the trigger for the request.
     */
    private void onContextAttached(Context context)
    {
        requestRecordingPermission();
    }

    public void finish() {
        mProjectionManager = null;
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_RECORD_PERMISSION_CODE)
        {
            if (resultCode  == Activity.RESULT_OK)
            {
                if (mListener != null)
                    mListener.onScreenRecordingPermissionGranted(data);
            }
            else
            {
                if (mListener != null)
                    mListener.onScreenRecordingPermissionDenied(Error.PERMISSION_UNAVAILABLE, "Screen recording permission denied by the user");
            }
            // Called after both grant and deny, so each fragment handles a single consent request.
            finish();
        }
    }

    public void setListener(IScreenRecorderPermissionRequestCallback listener)
    {
        mListener = listener;
    }

    public void requestRecordingPermission()
    {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mProjectionManager.createScreenCaptureIntent();
        // Launching from the fragment routes the result back to this fragment's onActivityResult.
        startActivityForResult(intent, REQUEST_RECORD_PERMISSION_CODE, null);
    }

    /**
     * Each attach starts a new consent request.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        onContextAttached(activity);
    }
}
