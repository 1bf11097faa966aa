/*
 * Checks one runtime permission and sends the outcome to one of three callbacks the caller
 * supplies. start() reports a permission that is already held at once, hands the request to the
 * rationale callback, or asks the system directly. The system's answer comes back through
 * onRequestPermissionsResult, which acts only on the request code given at construction. Every
 * field is final, so an instance is tied to one permission and one code.
 */
package it.zalravex.managers.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import it.zalravex.managers.permission.PermissionCallbacks.*;

/**
 * The request for one runtime permission; the activity hands its onRequestPermissionsResult on to it.
 */
public class PermissionRequest {

    private final Activity activity;
    private final String permission;
    /**
     * Compared with the code passed to onRequestPermissionsResult; results that carry any other
     * code are dropped without calling either callback.
     */
    private final int requestCode;
    private final OnPermissionGrantedCallback grantedCallback;
    private final OnPermissionDeniedCallback deniedCallback;
    private final OnPermissionShowRationaleCallback showRationaleCallback;

    public PermissionRequest(@NonNull final Activity activity, @NonNull final String permission,
            final int requestCode, final OnPermissionGrantedCallback grantedCallback,
            final OnPermissionDeniedCallback deniedCallback,
            final OnPermissionShowRationaleCallback showRationaleCallback) {

        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
        this.grantedCallback = grantedCallback;
        this.deniedCallback = deniedCallback;
        this.showRationaleCallback = showRationaleCallback;
    }

    // Where a rationale is due, the request waits for acceptPermissionRationale().
    public void start() {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            grantedCallback.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // Receives this request so the callback can resume the flow later by calling
            // acceptPermissionRationale(); nothing is asked of the system until then.
            showRationaleCallback.onPermissionShowRationale(this);
        } else {
            // No rationale is due, so the system prompt is shown straight away.
            acceptPermissionRationale();
        }
    }

    public void acceptPermissionRationale() {
        // Asks for exactly one permission, which is why the result handler reads only index 0 of
        // grantResults.
        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
    }

    // Empty results, from an interrupted request, count as a denial.
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {

        if (requestCode != this.requestCode) {
            return;
        }
        // The length check comes first, so an empty array falls to the denied branch instead of
        // throwing on index 0.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grantedCallback.onPermissionGranted();
        } else {
            deniedCallback.onPermissionDenied();
        }
    }
}
