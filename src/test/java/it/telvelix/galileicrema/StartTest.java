/*
 * Checks the first start: the licence dialog is shown before anything else, and accepting it
 * replaces that dialog with the login dialog, found by its tag login_form.
 */
package it.telvelix.galileicrema;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void licenceFirstThenLogin() {
        GalileiCrema activity = AppHarness.launch().get();
        assertNotNull("licence shown", AppHarness.dialog(activity, "LicenseDialog"));

        AppHarness.acceptLicense(activity);

        assertNull(AppHarness.dialog(activity, "LicenseDialog"));
        assertNotNull("login shown", AppHarness.dialog(activity, "login_form"));
    }
}
