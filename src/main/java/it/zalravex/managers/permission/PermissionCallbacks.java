/*
 * Builds ready-made callbacks for a permission request flow. The grant callback starts an
 * activity. The deny callback shows a non-cancelable dialog whose positive button opens this app's
 * system settings page. The rationale callback shows a dialog whose single button calls
 * acceptPermissionRationale on the request it was handed. Each factory captures its arguments in
 * an anonymous implementation, so nothing is shown or started until the callback itself fires.
 */
package it.zalravex.managers.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class PermissionCallbacks {

    /**
     * Combines the three single-method interfaces so one object can react to grant, denial and
     * rationale alike.
     */
    public interface OnPermissionCallback
            extends OnPermissionGrantedCallback, OnPermissionDeniedCallback, OnPermissionShowRationaleCallback {
    }

    public interface OnPermissionGrantedCallback {

        void onPermissionGranted();
    }

    public interface OnPermissionShowRationaleCallback {

        void onPermissionShowRationale(final PermissionRequest permissionRequest);
    }

    public interface OnPermissionDeniedCallback {

        void onPermissionDenied();
    }

    /**
     * The returned callback holds context and activityIntent until onPermissionGranted runs, then
     * starts the activity from that context.
     */
    public static OnPermissionGrantedCallback startPermissionGrantedActivity(final Context context,
            final Intent activityIntent) {

        return new OnPermissionGrantedCallback() {

            @Override
            public void onPermissionGranted() {
                context.startActivity(activityIntent);
            }
        };
    }

    public static OnPermissionDeniedCallback showPermissionDeniedAlertDialog(final @NonNull Context context,
            final CharSequence title, final CharSequence text, final CharSequence settingsButtonText,
            final CharSequence dismissButtonText) {

        // A null style makes the full overload use the Builder's default dialog theme.
        return showPermissionDeniedAlertDialog(context, null, title, text, settingsButtonText, dismissButtonText);
    }

    public static OnPermissionDeniedCallback showPermissionDeniedAlertDialog(final @NonNull Context context,
            final Integer dialogStyleRes, final CharSequence title, final CharSequence text,
            final CharSequence settingsButtonText, final CharSequence dismissButtonText) {

        return new OnPermissionDeniedCallback() {

            @Override
            public void onPermissionDenied() {
                AlertDialog.Builder adb;
                // A non-null dialogStyleRes selects the themed Builder constructor; null falls
                // back to the theme the context supplies.
                if (dialogStyleRes != null) {
                    adb = new AlertDialog.Builder(context, dialogStyleRes);
                } else {
                    adb = new AlertDialog.Builder(context);
                }
                // Not cancelable, so the user must choose settings or dismiss; the null negative
                // listener means dismiss only closes the dialog.
                adb.setCancelable(false)
                        .setPositiveButton(settingsButtonText, new SettingsButtonClickListener())
                        .setNegativeButton(dismissButtonText, null)
                        .setMessage(text)
                        .setTitle(title)
                        .create();
                adb.show();
            }
        };
    }

    public static OnPermissionShowRationaleCallback showPermissionRationaleAlertDialog(@NonNull final Context context,
            final CharSequence title, final CharSequence text, final CharSequence buttonText) {

        return showPermissionRationaleAlertDialog(context, null, title, text, buttonText);
    }

    public static OnPermissionShowRationaleCallback showPermissionRationaleAlertDialog(@NonNull final Context context,
            final Integer dialogStyleRes, final CharSequence title, final CharSequence text,
            final CharSequence buttonText) {


        return new OnPermissionShowRationaleCallback() {

            @Override
            public void onPermissionShowRationale(final PermissionRequest permissionRequest) {
                final AlertDialog.Builder adb;
                if (dialogStyleRes != null) {
                    adb = new AlertDialog.Builder(context, dialogStyleRes);
                } else {
                    adb = new AlertDialog.Builder(context);
                }

                // With a single button and no cancel, that button is the only way out, and it
                // hands control back to the request through acceptPermissionRationale.
                adb.setCancelable(false)
                        .setPositiveButton(buttonText, new RationaleButtonClickListener(permissionRequest))
                        .setMessage(text)
                        .setTitle(title)
                        .create();
                adb.show();
            }
        };
    }

    /**
     * Implements both listener types so the same action serves a view button or a dialog button;
     * AlertDialog uses the dialog form.
     */
    private static class SettingsButtonClickListener
            implements View.OnClickListener, DialogInterface.OnClickListener {

        @Override
        public void onClick(final View v) {
            startSettingsIntent(v.getContext());
        }

        // Opens the system app details screen for this package.
        private void startSettingsIntent(final Context context) {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a URI such as package:com.example for package com.example, pointing the
            // settings screen at this app's own details page.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }

        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
            // The cast to Dialog gives access to a Context, which DialogInterface lacks;
            // AlertDialog is a Dialog, so the cast holds here. The which argument is ignored.
            startSettingsIntent(((Dialog) dialogInterface).getContext());
        }
    }

    private static class RationaleButtonClickListener
            implements View.OnClickListener, DialogInterface.OnClickListener {

        /**
         * The request whose rationale is accepted; it is kept for as long as the dialog's button
         * can be clicked.
         */
        private final PermissionRequest permissionRequest;

        RationaleButtonClickListener(final PermissionRequest permissionRequest) {
            this.permissionRequest = permissionRequest;
        }

        @Override
        public void onClick(final View v) {
            permissionRequest.acceptPermissionRationale();
        }

        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
            // Any dialog button that carries this listener accepts the rationale, since which is
            // not checked.
            permissionRequest.acceptPermissionRationale();
        }
    }
}
