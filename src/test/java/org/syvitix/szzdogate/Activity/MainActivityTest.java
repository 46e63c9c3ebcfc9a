/*
 * Checks that the app runs as MyApp and that the launcher opens MainActivity. It then checks that
 * the server address field and two switches write straight into MainActivity's static state, and
 * that a second instance shows the stored address again. The static switch flags are set back to
 * false at the end, because static fields outlive the activity and would otherwise carry over to
 * later tests in the same run.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromLauncherAndKeepsServerAddressAndSwitches() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the views' listeners are attached
        // before the test edits them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        EditText address = main.findViewById(R.id.etServerAddress);
        address.setText("http://localhost:8080/");
        // Only setText ran here, with no button press, so the activity takes the address from the
        // field as it changes.
        assertEquals("http://localhost:8080/", MainActivity.serverAddress);
        assertEquals("http://localhost:8080/", MainActivity.getServerAddress());

        ((CompoundButton) main.findViewById(R.id.swAutoFit)).setChecked(true);
        ((CompoundButton) main.findViewById(R.id.swAutoCapture)).setChecked(true);
        // Both flags are static on MainActivity. This test checks only that both are on once both
        // switches are checked, not which switch sets which flag.
        assertTrue(MainActivity.isShakeCaptureOn);
        assertTrue(MainActivity.isLargeListOn);

        // A fresh instance built from the same launch intent shows the address again, so the
        // address is kept beyond the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("http://localhost:8080/",
                ((EditText) again.findViewById(R.id.etServerAddress)).getText().toString());
        // Static flags are reset so that later tests, such as the shake test in WebActivityTest,
        // start with both off.
        MainActivity.isShakeCaptureOn = false;
        MainActivity.isLargeListOn = false;
    }
}
