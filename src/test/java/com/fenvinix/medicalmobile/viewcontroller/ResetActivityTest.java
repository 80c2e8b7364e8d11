/*
 * Robolectric tests drive ResetActivity's email and password modes against a DssbServer on the
 * port of the app's base URL. Each test opens the screen with launch, fills fields with type and
 * presses buttons with click, then checks views, toasts and the server's accounts. Replies come
 * back on Volley threads, so await idles the main looper until the expected state appears. A new
 * server is created before each test and stopped after it, so accounts and codes never carry over.
 */
package com.fenvinix.medicalmobile.viewcontroller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fenvinix.medicalmobile.MedicalMobileApplication;
import com.fenvinix.medicalmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import dssb.DssbServer;

@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {

    private static final String EMAIL = "ann@example.com";

    /**
     * Read from the app's resources, so the server listens on the same port the activity sends its
     * requests to.
     */
    private final String baseUrl = ((MedicalMobileApplication) RuntimeEnvironment.getApplication()).getBaseUrl();

    private DssbServer server;

    private ResetActivity activity;

    @Before
    public void startServer() throws Exception {
        // A new server knows only EMAIL, with an empty password and no open reset code.
        server = new DssbServer(Uri.parse(baseUrl).getPort(), EMAIL);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensInEmailEntryMode() {
        launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resetField).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.resetPass).getVisibility());
        assertEquals("Continue", text(R.id.resetButton));
    }

    @Test
    public void asksForResetEmail() throws Exception {
        launch(null);
        // An address without a domain must be refused on the device: a toast, and no dialog opens.
        type(R.id.resetField, "ann@");
        click(R.id.resetButton);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // With the server down the request fails, and the button stays on Continue so the same
        // click can be retried.
        server.stop();
        type(R.id.resetField, EMAIL);
        click(R.id.resetButton);
        await(() -> "There was an error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Continue", text(R.id.resetButton));

        // The field still holds EMAIL, so clicking again against the new server succeeds and
        // leaves one open code.
        startServer();
        click(R.id.resetButton);
        await(() -> activity.getString(R.string.resetSuccessTitle).equals(text(R.id.resetTitle)));
        assertEquals("OK", text(R.id.resetButton));
        assertTrue(server.resetLink(EMAIL).startsWith(baseUrl + "/dssb/resetpwd?code="));
    }

    @Test
    public void emailedLinkOpensPasswordMode() {
        String link = baseUrl + "/dssb/resetpwd?code=abc";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ResetActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        launch(link);
        assertEquals(View.GONE, activity.findViewById(R.id.resetField).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resetConfirm).getVisibility());
        assertEquals("Reset Password", text(R.id.resetButton));
    }

    @Test
    public void setsNewPassword() throws Exception {
        launch(null);
        type(R.id.resetField, EMAIL);
        click(R.id.resetButton);
        await(() -> server.resetLink(EMAIL) != null);
        String link = server.resetLink(EMAIL);

        launch(link);
        // The embedded quote checks that the password survives JSON escaping intact.
        type(R.id.resetPass, "n3w\"secret");
        type(R.id.resetConfirm, "other");
        click(R.id.resetButton);
        assertEquals("Passwords must match", ShadowToast.getTextOfLatestToast());

        type(R.id.resetConfirm, "n3w\"secret");
        click(R.id.resetButton);
        await(() -> activity.getString(R.string.resetInstructionsPassSuccess).equals(text(R.id.resetInstructions)));
        assertEquals("n3w\"secret", server.password(EMAIL));

        // A successful reset removes the code on the server, so reusing the link gets a 404 and
        // the error toast.
        launch(link);
        type(R.id.resetPass, "again");
        type(R.id.resetConfirm, "again");
        click(R.id.resetButton);
        await(() -> "There was an error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void goesBackToLogin() throws Exception {
        launch(null);
        click(R.id.resetBack);
        assertLoginStarted();

        launch(null);
        // The server answers 404 for this unknown address, yet the test expects the same OK state
        // as a success.
        type(R.id.resetField, "nobody@example.com");
        click(R.id.resetButton);
        await(() -> "OK".equals(text(R.id.resetButton)));
        click(R.id.resetButton);
        assertLoginStarted();
    }

    /**
     * Checks the intent the activity last started, and that the activity finished itself.
     */
    private void assertLoginStarted() {
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void launch(String link) {
        // ACTION_MAIN opens email entry; ACTION_VIEW with the link as data opens password mode.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Lets Volley's answer reach the main looper, for five seconds at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Each pass runs what Volley posted to the main looper since the last one.
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
