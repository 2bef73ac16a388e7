/*
 * Drives the sign-up and sign-in screens under Robolectric and checks two things: what the device
 * shows (toasts, started activities, enabled buttons) and what the service recorded, read back
 * from its state endpoint. Each test builds an AppRule first, so the application and its bound
 * service exist before any screen. Account names get a nanoTime suffix, so they differ from those
 * of earlier tests and runs. The helpers fill fields, wait for the next started activity, find
 * JSON records by key, and call the service directly over HTTP to set up accounts that this device
 * did not create.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cytevel.player.activity.CreateAccount;
import com.cytevel.player.activity.InfoActivity;
import com.cytevel.player.activity.SignIn;

import cytevel.javacore.JavaCore;
import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.properties.JCProperties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** J3 create account and J4 sign in, against the music service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void createAccountChecksInputRegistersAndShowsInfo() throws Exception {
        // Built only for what its constructor does: it binds the service and idles the main looper
        // before the screen is created.
        new AppRule();
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        String name = "ann" + System.nanoTime();
        fill(screen, R.id.CreateAcc_username, name);
        fill(screen, R.id.CreateAcc_email, "ann@example.org");
        fill(screen, R.id.CreateAcc_password, "secret");
        // The confirm field differs from the password only in case ("secreT" against "secret"), so
        // the first sign-up click must be refused.
        fill(screen, R.id.CreateAcc_cpassword, "secreT");
        // sign-up stays off until the terms are accepted
        assertFalse(screen.findViewById(R.id.CreateAcc_singup).isEnabled());
        // Ticking the terms box is what enables the sign-up button.
        screen.findViewById(R.id.CreateAcc_terms_check).performClick();
        assertTrue(screen.findViewById(R.id.CreateAcc_singup).isEnabled());
        screen.findViewById(R.id.CreateAcc_singup).performClick();
        // This is checked right after the click, with no waitFor, so the mismatch toast comes from
        // the click itself and not from a service reply.
        assertEquals("Password is empty or did not match", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.CreateAcc_terms_text).performClick();
        // Following the terms link starts a VIEW intent for the terms page.
        Intent terms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://company.example/page/terms-of-service", terms.getDataString());

        // Only the confirm field is corrected, because the terms stay ticked from the earlier
        // click.
        fill(screen, R.id.CreateAcc_cpassword, "secret");
        screen.findViewById(R.id.CreateAcc_singup).performClick();
        // nextScreen polls for up to 30 s, because registering ends asynchronously before
        // InfoActivity is started.
        assertEquals(InfoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertEquals(name, JavaCore.getAccount());
        // The service must hold the account with its email, and its users list must link this
        // device's user id to the new account name.
        JSONObject account = find(state().getJSONArray("accounts"), "name", name);
        assertEquals("ann@example.org", account.getString("email"));
        assertEquals(name, find(state().getJSONArray("users"), "userId", JavaCore.getUserId()).getString("account"));
    }

    @Test
    public void signInShowsInfoAndRefusesWrongPasswordAndSecondSignIn() throws Exception {
        new AppRule();
        String name = "bob" + System.nanoTime();
        // The account exists only on the service, so this device starts out signed out.
        accountOnAnotherDevice(name, "right");
        SignIn screen = signIn(name, "wrong");
        // The refusal comes back from the service, so the toast is polled for; the device must
        // stay without an account.
        assertTrue(AppRule.waitFor(30000, () -> "wrong password".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(JavaCore.getAccount());

        // The same screen is reused: only the password changes before the second click.
        fill(screen, R.id.SignIn_password, "right");
        screen.findViewById(R.id.SingIn_singIn).performClick();
        assertEquals(InfoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertEquals(name, JavaCore.getAccount());
        assertEquals(name, find(state().getJSONArray("users"), "userId", JavaCore.getUserId()).getString("account"));

        // A second sign-in while signed in is refused at once on the device, with an immediate
        // toast and no next activity.
        SignIn again = signIn(name, "right");
        assertEquals("You are already logged as " + name, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void takenNameAndUnknownAccountShowTheServiceMessage() throws Exception {
        new AppRule();
        String name = "cat" + System.nanoTime();
        // The name is taken by another user id, so the sign-up below must fail with the service's
        // message.
        accountOnAnotherDevice(name, "pw");
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        fill(screen, R.id.CreateAcc_username, name);
        fill(screen, R.id.CreateAcc_password, "pw");
        fill(screen, R.id.CreateAcc_cpassword, "pw");
        screen.findViewById(R.id.CreateAcc_terms_check).performClick();
        screen.findViewById(R.id.CreateAcc_singup).performClick();
        String taken = "account name " + name + " is already taken";
        assertTrue(AppRule.waitFor(30000, () -> taken.equals(ShadowToast.getTextOfLatestToast())));

        // Adding an "x" gives a name that was never registered, and its message is shown exactly
        // as the service words it.
        signIn(name + "x", "pw");
        String missing = "account " + name + "x does not exist";
        assertTrue(AppRule.waitFor(30000, () -> missing.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(JavaCore.getAccount());
    }

    @Test
    public void wifiOnlyWithoutWifiSendsNothing() throws Exception {
        AppRule rule = new AppRule();
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        // Clicking the wifi option must store wifi_only as true in the default shared preferences.
        screen.findViewById(R.id.CreateAcc_wifi).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(rule.app).getBoolean("wifi_only", false));
        // the device is on mobile data only
        String name = "dan" + System.nanoTime();
        fill(screen, R.id.CreateAcc_username, name);
        fill(screen, R.id.CreateAcc_password, "pw");
        fill(screen, R.id.CreateAcc_cpassword, "pw");
        screen.findViewById(R.id.CreateAcc_terms_check).performClick();
        screen.findViewById(R.id.CreateAcc_singup).performClick();
        // The account request is stopped for lack of a usable network, and the state check below
        // shows it never reached the service.
        assertTrue(AppRule.waitFor(30000, () -> "no network connection".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(find(state().getJSONArray("accounts"), "name", name));
    }

    @Test
    public void newUserIdIsStoredWhileATaskHoldsTheCore() throws Exception {
        AppRule rule = new AppRule();
        // This thread is started while the test holds the core's monitor, so setUserId can end
        // only if it does not need that monitor.
        Thread store = new Thread(() -> JavaCore.setUserId("id" + System.nanoTime()));
        store.setDaemon(true);
        // as AccountRegisterTask holds the core around its user id check
        synchronized (rule.app.getJavaCore()) {
            store.start();
            // The join is capped at 5 s, so a thread blocked on the monitor leaves the test alive
            // and the assertion below fails.
            store.join(5000);
        }
        assertFalse("setUserId blocked on the core's monitor", store.isAlive());
    }

    /**
     * Builds a fresh SignIn screen, fills it and clicks sign-in without waiting; callers poll for
     * the outcome themselves.
     */
    private static SignIn signIn(String name, String password) {
        SignIn screen = Robolectric.buildActivity(SignIn.class).setup().get();
        fill(screen, R.id.SignIn_username, name);
        fill(screen, R.id.SignIn_password, password);
        screen.findViewById(R.id.SingIn_singIn).performClick();
        return screen;
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The peek polls without taking the intent, and the final get then takes it, so a later call
     * sees the next one.
     */
    private static Intent nextScreen(Activity screen) {
        assertTrue(AppRule.waitFor(30000, () -> shadowOf(screen).peekNextStartedActivity() != null));
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Returns the first object whose key holds value, or null. optString gives "" for a missing
     * key, and value must not be null.
     */
    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.optJSONObject(i).optString(key))) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    /** Another device creates the account on the service. */
    private static void accountOnAnotherDevice(String name, String password) throws Exception {
        // The first login asks for trusted status and returns a new userId together with a
        // challenge.
        JSONObject login = call("login", new JSONObject().put("requestTrustedStatus", 1));
        String id = login.getString("userId");
        // The second login answers the challenge with its MurmurHash under the fixed seed, the
        // same hashing used for the password below.
        call("login", new JSONObject().put("userId", id)
                .put("response", MurmurHash.hash(login.getString("challenge").getBytes(), 0x1a2b3c4d)));
        // Registers the account for that user id with login false, then keeps the hashed password
        // for later sign-ins from the device.
        call("account_register", new JSONObject().put("userId", id).put("account", name)
                .put("password", MurmurHash.hash(password.getBytes(), 0x1a2b3c4d)).put("login", false));
    }

    /**
     * Sends {method, params} as the request body. setDoOutput turns the request into a POST, and
     * the reply's result object is returned; a non-2xx status makes getInputStream throw.
     */
    private static JSONObject call(String method, JSONObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(JCProperties.getServiceUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("method", method).put("params", params).toString().getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("result");
    }

    private static JSONObject state() throws Exception {
        // The state URL is the service URL with "/service" replaced by "/state"; every occurrence
        // in the URL is replaced.
        URL url = new URL(JCProperties.getServiceUrl().replace("/service", "/state"));
        return new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"));
    }
}
