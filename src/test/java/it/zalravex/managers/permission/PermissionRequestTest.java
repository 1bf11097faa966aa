/*
 * Robolectric tests run PermissionRequest against a shadowed activity and log each callback call
 * in a list. They also cover the ready-made callbacks from PermissionCallbacks: starting an
 * activity, the denial dialog and the rationale dialog, each with and without an explicit dialog
 * style. Each request() call builds a new request from the current callback fields, so a test can
 * swap a callback before asking for a request.
 */
package it.zalravex.managers.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.support.v7.app.AlertDialog.BUTTON_NEGATIVE;
import static android.support.v7.app.AlertDialog.BUTTON_POSITIVE;
import static it.zalravex.managers.permission.PermissionCallbacks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.appcompat.R;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String[] PERMISSIONS = {CAMERA};
    /**
     * Null selects the overloads without a style, so the dialog inherits the activity's light
     * theme. The other entry is a non-light alert style, and click() checks the difference through
     * isLightTheme.
     */
    private static final Integer[] STYLES = {null, R.style.Theme_AppCompat_Dialog_Alert};

    /**
     * Ordered log filled by the default callbacks; tests compare the whole list so that both order
     * and count are checked.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Not final because tests replace these callbacks before calling request().
     */
    private OnPermissionGrantedCallback granted = () -> calls.add("granted");
    private OnPermissionDeniedCallback denied = () -> calls.add("denied");
    /**
     * Stays null unless a test sets it, which only works while the package manager reports that no
     * rationale is due, since start() calls this callback only in that branch.
     */
    private OnPermissionShowRationaleCallback rationale;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The support AlertDialog needs an AppCompat theme, and the light variant is what the
        // unstyled dialog overloads inherit.
        activity.setTheme(R.style.Theme_AppCompat_Light);
    }

    private PermissionRequest request() {
        return new PermissionRequest(activity, CAMERA, 7, granted, denied, rationale);
    }

    private PermissionsRequest asked() {
        // Returns null when nothing has been requested, which tests use as proof that no system
        // prompt appeared.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void requestAsksTheSystemAndReportsItsAnswer() {
        final PermissionRequest request = request();
        request.start();
        assertArrayEquals(PERMISSIONS, asked().requestedPermissions);
        assertEquals(7, asked().requestCode);
        request.onRequestPermissionsResult(7, PERMISSIONS, new int[] {PERMISSION_GRANTED});
        request.onRequestPermissionsResult(7, PERMISSIONS, new int[] {PERMISSION_DENIED});
        // Code 8 does not match 7 and is ignored. The empty result on the next line counts as a
        // denial, so the log ends as granted, denied, denied.
        request.onRequestPermissionsResult(8, PERMISSIONS, new int[] {PERMISSION_GRANTED});
        request.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(List.of("granted", "denied", "denied"), calls);
    }

    @Test
    public void heldPermissionStartsTheGivenActivity() {
        // With the permission held, start() takes the granted branch, so the system is never asked
        // and the given intent is launched instead.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        final Intent intent = new Intent(activity, Activity.class);
        granted = startPermissionGrantedActivity(activity, intent);
        request().start();
        assertNull(asked());
        assertSame(intent, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void denialDialogLeadsToSettingsOrCloses() {
        for (final Integer style : STYLES) {
            denied = style == null
                    ? showPermissionDeniedAlertDialog(activity, "Title", "Text", "Settings", "Close")
                    : showPermissionDeniedAlertDialog(activity, style, "Title", "Text", "Settings", "Close");
            // A new request is built here so that the denied callback just chosen for this style
            // is the one used.
            request().onRequestPermissionsResult(7, PERMISSIONS, new int[] {PERMISSION_DENIED});
            click(style, BUTTON_POSITIVE, "Settings");
            // Pressing Settings should open the app details screen, addressed by a package: URI
            // built from the activity's package name.
            final Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.getDataString());
            request().onRequestPermissionsResult(7, PERMISSIONS, new int[] {PERMISSION_DENIED});
            click(style, BUTTON_NEGATIVE, "Close");
            // The settings intent was already taken off the queue above, so null here shows that
            // Close started nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void rationaleDialogButtonGoesOnWithTheRequest() {
        for (final Integer style : STYLES) {
            // A fresh activity keeps the previous iteration's permission request from making
            // asked() non-null below.
            setUp();
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
            rationale = style == null
                    ? showPermissionRationaleAlertDialog(activity, "Title", "Text", "OK")
                    : showPermissionRationaleAlertDialog(activity, style, "Title", "Text", "OK");
            request().start();
            assertNull(asked());
            // The rationale dialog has only an OK button; after it is pressed, the request code 7
            // shows that acceptPermissionRationale() ran.
            assertEquals(View.GONE, click(style, BUTTON_POSITIVE, "OK").getButton(BUTTON_NEGATIVE).getVisibility());
            assertEquals(7, asked().requestCode);
        }
    }

    /**
     * Checks the traits both dialog kinds share (showing, not cancelable, title, message, theme,
     * button label), presses the button and returns the dialog for further checks.
     */
    private static AlertDialog click(final Integer style, final int button, final String buttonText) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Text", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(style == null, dialog.getContext().obtainStyledAttributes(new int[] {R.attr.isLightTheme})
                .getBoolean(0, false));
        assertEquals(buttonText, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        // The AlertDialog button handler dismisses the dialog through a posted message, so the
        // main looper must be drained before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return dialog;
    }
}
