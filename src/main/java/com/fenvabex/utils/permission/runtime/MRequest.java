/*
 * Runs one runtime-permission request as a fluent builder: permission(), rationale(), onGranted()
 * and onDenied() only store settings, and start() then checks which permissions are still missing.
 * Missing ones either go through the rationale, which calls back execute() or cancel() on this
 * object, or go straight to PermissionActivity, whose result returns through onRequestCallback().
 * Every path ends in dispatchCallback(), which re-checks all requested permissions with the shared
 * StandardChecker and reports to the granted or denied action. permission() must be called before
 * start(), because both checking loops iterate mPermissions.
 */
package com.fenvabex.utils.permission.runtime;

import android.content.Context;
import android.util.Log;

import com.fenvabex.utils.permission.Action;
import com.fenvabex.utils.permission.MainExecutor;
import com.fenvabex.utils.permission.PermissionActivity;
import com.fenvabex.utils.permission.Rationale;
import com.fenvabex.utils.permission.RequestExecutor;
import com.fenvabex.utils.permission.Source;
import com.fenvabex.utils.permission.checker.PermissionChecker;
import com.fenvabex.utils.permission.checker.StandardChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MRequest implements PermissionRequest, RequestExecutor, PermissionActivity.RequestListener {

    private Source mSource;
    /**
     * The default rationale shows nothing and calls execute() at once, so a request without a
     * custom rationale goes straight to PermissionActivity; passing null to rationale() has the
     * same effect through the else branch in start().
     */
    private Rationale<List<String>> mRationale = new Rationale<List<String>>() {
        @Override
        public void showRationale(Context context, List<String> data, RequestExecutor executor) {
            executor.execute();
        }
    };
    private String[] mPermissions;
    /**
     * Snapshot of the permissions missing when start() ran; execute() asks only for these, while
     * dispatchCallback() re-checks the full mPermissions list.
     */
    private String[] mDeniedPermissions;
    private Action<List<String>> mGranted;
    private Action<List<String>> mDenied;

    /**
     * Static, so one executor and one checker are shared by every request.
     */
    private static final MainExecutor EXECUTOR = new MainExecutor();
    private static final PermissionChecker STANDARD_CHECKER = new StandardChecker();

    MRequest(Source source) {
        this.mSource = source;
    }

    @Override
    public PermissionRequest permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    @Override
    public PermissionRequest rationale(Rationale<List<String>> rationale) {
        this.mRationale = rationale;
        return this;
    }

    @Override
    public PermissionRequest onGranted(Action<List<String>> granted) {
        this.mGranted = granted;
        return this;
    }

    @Override
    public PermissionRequest onDenied(Action<List<String>> denied) {
        this.mDenied = denied;
        return this;
    }

    @Override
    public void start() {
        // Example: requesting CAMERA and RECORD_AUDIO while only CAMERA is held gives a denied
        // list of [RECORD_AUDIO].
        List<String> deniedList = getDeniedPermissions(STANDARD_CHECKER, mSource, mPermissions);

        mDeniedPermissions = deniedList.toArray(new String[deniedList.size()]);

        if (mDeniedPermissions.length > 0) {
            // 解释授权
            List<String> rationales = getRationalePermissions(mSource, mDeniedPermissions);
            // The rationale runs only when the Source flags at least one denied permission, but it
            // receives the whole denied list, not just the flagged ones.
            if (rationales.size() > 0) {
                if (mRationale != null) {
                    mRationale.showRationale(mSource.getContext(), Arrays.asList(mDeniedPermissions), this);
                } else {
                    execute();
                }
            } else {
                execute();
            }
        } else {
            // Nothing is missing, so the grant is reported at once without opening
            // PermissionActivity.
            dispatchCallback();
        }
    }

    @Override
    public void execute() {
        // Needs start() to have filled mDeniedPermissions; this object is passed as the listener
        // so onRequestCallback() fires when the activity returns.
        PermissionActivity.requestPermission(mSource.getContext(), mDeniedPermissions, this);
    }

    @Override
    public void cancel() {
        // Nothing is requested here, but the re-check still runs, so onGranted fires only if every
        // permission is already held.
        dispatchCallback();
    }

    @Override
    public void onRequestCallback() {
        // dispatchCallback() runs 100 ms later through MainExecutor rather than inside this call.
        EXECUTOR.postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchCallback();
            }
        }, 100);
    }

    private void dispatchCallback() {
        // Re-checks every requested permission, not only those just asked for, so onDenied
        // receives all that are still missing.
        List<String> deniedList = getDeniedPermissions(STANDARD_CHECKER, mSource, mPermissions);
        if (deniedList.isEmpty()) {
            callbackSucceed();
        } else {
            callbackFailed(deniedList);
        }
    }

    private void callbackSucceed() {
        if (mGranted != null) {
            List<String> grantList = Arrays.asList(mPermissions);
            try {
                mGranted.onAction(grantList);
            } catch (Exception e) {
                Log.e("AndPermission", "Please check the onGranted() method body for bugs.", e);
                if (mDenied != null) {
                    mDenied.onAction(grantList);
                }
            }
        }
    }

    private void callbackFailed(List<String> failedList) {
        if (mDenied != null) {
            mDenied.onAction(failedList);
        }
    }

    private static List<String> getDeniedPermissions(PermissionChecker helper, Source source, String... permissions) {
        // Keeps the input order; the result is empty when every permission is held or the input is
        // empty.
        List<String> deniedList = new ArrayList<>(1);
        for (String permission : permissions) {
            if (!helper.hasPermission(source.getContext(), permission)) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    private static List<String> getRationalePermissions(Source source, String... permissions) {
        List<String> rationalePermissions = new ArrayList<>(1);
        for (String permission : permissions) {
            if (source.isShowRationalePermission(permission)) {
                rationalePermissions.add(permission);
            }
        }
        return rationalePermissions;
    }
}
