/*
 * Tests the sign-up screen through its widgets. Each test opens SignUp by clicking signUpButt on
 * the start screen. The first test signs up a new user and expects Home next, with a saved user
 * whose avatar is set, reported flag false and blocked list empty. The second expects alerts for
 * an empty field and for a username already taken. The third expects the terms page to load a
 * bundled asset and close on Up, and the dismiss button to close sign-up.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;

import java.util.Collections;

public class SignUpTest extends AppTest {

    /**
     * Sets all three fields and always uses "pw" as the password; passing "" leaves a field blank,
     * which is how the empty-field case is made.
     */
    static void fill(SignUp signUp, String username, String email) {
        ((EditText) signUp.findViewById(R.id.usernameTxt2)).setText(username);
        ((EditText) signUp.findViewById(R.id.passwordTxt2)).setText("pw");
        ((EditText) signUp.findViewById(R.id.emailTxt2)).setText(email);
    }

    @Test
    public void signUpCreatesUserWithDefaultsAndOpensHome() throws Exception {
        SignUp signUp = click(start(), R.id.signUpButt);
        // The time suffix gives each run a username the server has not seen; a repeated name would
        // get the 'already exists' alert instead.
        String name = "fresh" + System.currentTimeMillis();
        fill(signUp, name, name + "@example.com");
        signUp.findViewById(R.id.signUpButt2).performClick();

        // The checks below need the screen to have closed, which happens after the click returns,
        // so the test waits for it.
        waitFor(signUp::isFinishing);
        assertNextIs(Home.class, signUp);
        final ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        // The avatar file can show up after the user exists, so the test refetches until it is set
        // before reading the other defaults.
        waitFor(() -> fetch(user).getParseFile(Configs.USER_AVATAR) != null);
        ParseUser saved = (ParseUser) fetch(user);
        assertFalse(saved.getBoolean(Configs.USER_IS_REPORTED));
        // The blocked list is expected to be saved as an empty list, not left unset.
        assertEquals(Collections.emptyList(), saved.getList(Configs.USER_HAS_BLOCKED));
    }

    @Test
    public void emptyFieldAndTakenUsernameGiveAlerts() throws Exception {
        ParseUser taken = newUser("taken");
        // newUser leaves that user signed in, so it is logged out before the start screen opens.
        ParseUser.logOut();
        SignUp signUp = click(start(), R.id.signUpButt);
        fill(signUp, taken.getUsername(), "");
        signUp.findViewById(R.id.signUpButt2).performClick();
        waitAlert("You must fill all the fields to Sign Up!");

        // A fresh email fills every field, so only the username clash is left to report.
        fill(signUp, taken.getUsername(), "other" + System.currentTimeMillis() + "@example.com");
        signUp.findViewById(R.id.signUpButt2).performClick();
        waitAlert("Account already exists for this username.");
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void termsOfUseShowBundledPageAndUpCloses() throws Exception {
        SignUp signUp = click(start(), R.id.signUpButt);
        TermsOfUse terms = click(signUp, R.id.touButt);
        // The page is loaded from the app's bundled assets, and the next line checks that the
        // asset exists.
        assertEquals("file:///android_asset/tou.html", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertNotNull(terms.getAssets().open("tou.html"));
        // clickMenuItem answers true only when the screen handled the Up item.
        assertTrue(shadowOf(terms).clickMenuItem(android.R.id.home));
        assertTrue(terms.isFinishing());

        signUp.findViewById(R.id.signupDismissButt).performClick();
        assertTrue(signUp.isFinishing());
    }
}
