/*
 * Requests go out through Activity.requestPermissions, and the matching result handler only claims
 * this manager's codes and logs each outcome. Nothing is stored between request and result,
 * denials are not retried, and one instance can serve any activity.
 */
package com.caltanix.mosdk.caltanix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asks for runtime permissions with the request codes of MOConstants (mosdk_caltanix_CODE_*): one code per
 * known permission, mosdk_caltanix_CODE_MULTI_PERMISSION for several at once or for a permission without
 * its own code. Only permissions not yet granted are asked for; below Android 6 all are granted at install.
 */
public class PermissionManager implements MOConstants {

    public PermissionManager() {
    }

    /**
     * True when aRequestCode is one of this manager's; the results are logged.
     */
    public boolean onRequestPermissionsResult(Activity aActivity, int aRequestCode, String[] aPermissions,
                                              int[] aGrantResults) {
        // Codes outside the range belong to other callers, and returning false leaves the result
        // to them.
        if (!isOwnCode(aRequestCode)) {
            return false;
        }

        // A null permissions array counts as zero entries: nothing is logged, but the code is
        // still claimed.
        int aCount = null == aPermissions ? 0 : aPermissions.length;
        for (int aIndex = 0; aIndex < aCount; aIndex++) {
            // A null results array, or a result missing for an index, is logged as denied instead
            // of indexing out of bounds.
            boolean aGranted = null != aGrantResults && aIndex < aGrantResults.length
                    && PackageManager.PERMISSION_GRANTED == aGrantResults[aIndex];
            // For example: "PermissionManager: <code> android.permission.CAMERA granted".
            MOLog.info("PermissionManager: %d %s %s", aRequestCode, aPermissions[aIndex],
                    aGranted ? "granted" : "denied");
        }

        return true;
    }

    public void requestPermission(String aPermission, Activity aActivity) {
        // Invalid input is only logged, so no request is made and no result will come back.
        if (null == aPermission || aPermission.isEmpty() || null == aActivity) {
            MOLog.info("PermissionManager.requestPermission: invalid permission or activity");
        } else if (isGranted(aPermission, aActivity)) {
            MOLog.info("PermissionManager.requestPermission: already granted " + aPermission);
        } else {
            // Example: CAMERA goes out under mosdk_caltanix_CODE_CAMERA, while a permission that
            // codeOf does not know goes out under the multi-permission code.
            aActivity.requestPermissions(new String[]{aPermission}, codeOf(aPermission));
        }
    }

    public void requestMultiplyPermissions(String[] aPermissions, Activity aActivity) {
        if (null == aPermissions || null == aActivity) {
            MOLog.info("PermissionManager.requestMultiplyPermissions: invalid permissions or activity");
            return;
        }

        // A LinkedHashSet drops repeated names but keeps the caller's order, so each permission is
        // asked for once.
        Set<String> aMissing = new LinkedHashSet<>();
        for (String aPermission : aPermissions) {
            // Null, empty and already granted entries are skipped; for example, {CAMERA, CAMERA,
            // RECORD_AUDIO} with audio already granted asks for CAMERA alone.
            if (null != aPermission && !aPermission.isEmpty() && !isGranted(aPermission, aActivity)) {
                aMissing.add(aPermission);
            }
        }

        // When everything is already granted, no dialog is shown and no result arrives, so callers
        // must not wait for one.
        if (aMissing.isEmpty()) {
            MOLog.info("PermissionManager.requestMultiplyPermissions: nothing to ask");
        } else {
            // Several permissions share one code, so the result can only be told apart by the
            // names in its arrays.
            aActivity.requestPermissions(aMissing.toArray(new String[0]), mosdk_caltanix_CODE_MULTI_PERMISSION);
        }
    }

    // Helpers.
    private static boolean isGranted(String aPermission, Activity aActivity) {
        // Below Android 6 this is true without a check, so requestPermissions, which exists only
        // from API 23, is never reached there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PackageManager.PERMISSION_GRANTED == aActivity.checkSelfPermission(aPermission);
    }

    private static boolean isOwnCode(int aRequestCode) {
        // Every code from RECORD_AUDIO to MULTI_PERMISSION counts as this manager's own, so the
        // constants must stay contiguous with those two at the ends.
        return aRequestCode >= mosdk_caltanix_CODE_RECORD_AUDIO && aRequestCode <= mosdk_caltanix_CODE_MULTI_PERMISSION;
    }

    private static int codeOf(String aPermission) {
        // A switch on a String compares with equals, and the Manifest names are compile-time
        // constants, as case labels require.
        switch (aPermission) {
            case Manifest.permission.RECORD_AUDIO:
                return mosdk_caltanix_CODE_RECORD_AUDIO;
            case Manifest.permission.GET_ACCOUNTS:
                return mosdk_caltanix_CODE_GET_ACCOUNTS;
            case Manifest.permission.READ_PHONE_STATE:
                return mosdk_caltanix_CODE_READ_PHONE_STATE;
            case Manifest.permission.CALL_PHONE:
                return mosdk_caltanix_CODE_CALL_PHONE;
            case Manifest.permission.CAMERA:
                return mosdk_caltanix_CODE_CAMERA;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return mosdk_caltanix_CODE_ACCESS_FINE_LOCATION;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return mosdk_caltanix_CODE_ACCESS_COARSE_LOCATION;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return mosdk_caltanix_CODE_READ_EXTERNAL_STORAGE;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return mosdk_caltanix_CODE_WRITE_EXTERNAL_STORAGE;
            default:
                // A single unknown permission shares this code with a batch; the result can tell
                // them apart only by the array's length.
                return mosdk_caltanix_CODE_MULTI_PERMISSION;
        }
    }
}
