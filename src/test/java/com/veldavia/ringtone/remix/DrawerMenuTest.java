/*
 * Taps items in MainActivity's navigation drawer and follows each into the screen or intent it
 * starts. These are the new-ringtone request form and its validation, the reset flow that restores
 * the sounds found at first launch once storage access is given, and the policy, store and mail
 * links. tapDrawer fires a menu item and consumes the next started activity. submit fills the form
 * and presses its button. setSounds and assertSounds write and read the three default Uris by
 * type.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veldavia.ringtone.remix.prefs.AppPrefs;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();

    private static Intent tapDrawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static RequestNewRingActivity submit(RequestNewRingActivity form, String name, String singer, String mail) {
        ((EditText) form.findViewById(R.id.edt_name)).setText(name);
        ((EditText) form.findViewById(R.id.edt_siger)).setText(singer);
        ((EditText) form.findViewById(R.id.edt_mail)).setText(mail);
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.edt_name).getParent();
        // The send button is taken as the last child of the fields' container, so it must stay
        // last in the form layout.
        fields.getChildAt(fields.getChildCount() - 1).performClick();
        return form;
    }

    /** Sets the three sounds: ringtone, notification, alarm. */
    private static void setSounds(String prefix) {
        for (int type : new int[]{1, 2, 4}) {
            RingtoneManager.setActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type, Uri.parse(prefix + type));
        }
    }

    private static void assertSounds(String prefix) {
        for (int type : new int[]{1, 2, 4}) {
            assertEquals(prefix + type, String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type)));
        }
    }

    @Test
    public void requestFormSendsItsFieldsToTheServer() {
        MainActivity main = AppHarness.startApp(null);
        Intent form = tapDrawer(main, R.id.request_ringtone);
        assertEquals(RequestNewRingActivity.class.getName(), form.getComponent().getClassName());
        RequestNewRingActivity request = submit(Robolectric.buildActivity(RequestNewRingActivity.class, form).setup().get(),
                "Moon Song", "Ana B", "ana@example.com");
        // The server logs the request as one line with each field and the locale; the wait lasts
        // up to 10 seconds.
        assertTrue(AppHarness.waitFor(() -> server.log().contains(
                "REQUEST type=new title=\"Moon Song\" singer=\"Ana B\" email=ana@example.com lang=en_US"), 10000));
        assertTrue(AppHarness.waitFor(() -> "Thank you, your request has been sent".equals(ShadowToast.getTextOfLatestToast()), 3000));
        // After a successful send, the name and singer fields are cleared.
        assertEquals("", ((EditText) request.findViewById(R.id.edt_name)).getText().toString());
        assertEquals("", ((EditText) request.findViewById(R.id.edt_siger)).getText().toString());
    }

    @Test
    public void requestFormNeedsANameAndAValidEmail() {
        MainActivity main = AppHarness.startApp(null);
        // The log size before submitting marks where this test's lines begin.
        int logged = server.log().size();
        RequestNewRingActivity form = Robolectric.buildActivity(RequestNewRingActivity.class, tapDrawer(main, R.id.request_ringtone)).setup().get();
        submit(form, " ", "Ana B", "ana@example.com");
        assertEquals("Please enter the ringtone name", ShadowToast.getTextOfLatestToast());
        submit(form, "Moon Song", "Ana B", "ana@example");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        // A rejected submit keeps what was typed.
        assertEquals("Moon Song", ((EditText) form.findViewById(R.id.edt_name)).getText().toString());
        AppHarness.waitFor(() -> false, 500);
        // Neither invalid submit may reach the server within half a second.
        assertFalse(server.log().subList(logged, server.log().size()).stream().anyMatch(line -> line.contains("requirering")));
    }

    @Test
    public void resetAsksForAccessFirstThenRestoresTheFirstLaunchDefaults() {
        // These sounds are in place before the app starts; the ones set after start are what the
        // reset must undo.
        setSounds("content://media/internal/audio/media/");
        MainActivity main = AppHarness.startApp(null);
        setSounds("content://media/external/audio/media/4");
        Robolectric.buildActivity(DialogConfirmResetRingtone.class, tapDrawer(main, R.id.reset_ringtone)).setup().get().findViewById(R.id.btn_yes).performClick();
        assertTrue(AppHarness.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogPermissionConfirm.class.getName(), ask.getComponent().getClassName());
        // The reset has not run before access is granted.
        assertSounds("content://media/external/audio/media/4");
        Robolectric.buildActivity(DialogPermissionConfirm.class, ask).setup().get().findViewById(R.id.btn_yes).performClick();
        assertTrue(AppHarness.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null, 3000));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHarness.STORAGE);
        // Delivers the permission result directly, with all three permissions granted; the request
        // code must match the one MainActivity checks.
        main.onRequestPermissionsResult(111, AppHarness.STORAGE, new int[]{0, 0, 0});
        assertSounds("content://media/internal/audio/media/");
        assertEquals("Your earlier ringtones are back", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensPolicyStorePageAndMailChooser() {
        MainActivity main = AppHarness.startApp(null);
        assertEquals("https://policy.example/privacy/", tapDrawer(main, R.id.privacy_policy).getDataString());
        assertEquals("market://details?id=" + main.getPackageName(), tapDrawer(main, R.id.vote_app).getDataString());
        // Opening the store listing also sets dontshowagain.
        assertTrue(AppPrefs.getInstance().getBoolean("dontshowagain", false));
        Intent chooser = tapDrawer(main, R.id.email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The mail link is wrapped in a chooser around an ACTION_SEND intent addressed to the
        // support address.
        assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
