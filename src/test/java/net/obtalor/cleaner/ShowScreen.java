/*
 * Starts MainActivity under Robolectric and answers its permission request with every permission
 * granted. It then pumps the main looper for up to 20 seconds, until the Clean button shows.
 * Finally it prints the action bar's logo and title state, the label of each visible button, and
 * the title and message of every dialog still showing.
 */
package net.obtalor.cleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test: Robolectric hosts MainActivity as the launcher would,
 * grants the permissions it asks for, lets loading finish, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // new int[asked.length] is all zeros, PERMISSION_GRANTED for each permission, sent under
        // the 21 that MainActivity asked with.
        activity.onRequestPermissionsResult(21, asked, new int[asked.length]);
        long deadline = System.currentTimeMillis() + 20000;
        // Unlike the test suite, a timeout does not fail; the screen is printed in whatever state
        // it reached.
        while (activity.findViewById(R.id.cleanBtn).getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        int options = activity.getSupportActionBar().getDisplayOptions();
        System.out.println("Action bar: " + ((options & ActionBar.DISPLAY_USE_LOGO) != 0 ? "launcher logo" : "no logo")
                + ", " + ((options & ActionBar.DISPLAY_SHOW_TITLE) != 0 ? "title shown" : "no title"));
        for (int id : new int[]{R.id.btn_buy, R.id.cleanBtn}) {
            Button button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) System.out.println("Button: " + button.getText());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ShadowAlertDialog shown = (ShadowAlertDialog) shadowOf(dialog);
                System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
            }
        }
    }
}
