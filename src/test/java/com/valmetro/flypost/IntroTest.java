/*
 * Tests the Intro screen: font loading at start, the sign-up button, the checks and server
 * messages of login, and the redirect for a user who is already signed in.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;

public class IntroTest extends AppTest {

    @Test
    public void startLoadsFontsAndOpensIntroForSignedOutUser() {
        Intro intro = start();
        // Starting the app loads the fonts into Configs.
        assertNotNull(Configs.muralScript);
        assertTrue(intro.findViewById(R.id.loginButt).isShown());
        intro.findViewById(R.id.signUpButt).performClick();
        assertNextIs(SignUp.class, intro);
    }

    @Test
    public void loginReachesHomeAndWrongPasswordShowsServerMessage() throws Exception {
        Intro intro = start();
        ParseUser user = newUser("intro");
        // Logging out leaves the login form to be filled in.
        ParseUser.logOut();

        ((EditText) intro.findViewById(R.id.usernameTxt)).setText(user.getUsername());
        intro.findViewById(R.id.loginButt).performClick();
        // Only the username is filled, so login is refused with the fill-all-fields alert.
        waitAlert("You must fill all the fields to Login!");

        ((EditText) intro.findViewById(R.id.passwordTxt)).setText("wrong");
        intro.findViewById(R.id.loginButt).performClick();
        // The server's error text is shown as it comes back.
        waitAlert("Invalid username/password.");

        ((EditText) intro.findViewById(R.id.passwordTxt)).setText("pw");
        intro.findViewById(R.id.loginButt).performClick();
        waitFor(intro::isFinishing);
        assertNextIs(Home.class, intro);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void signedInUserGoesStraightToHome() throws Exception {
        start();
        newUser("signedin");
        // Once a user is signed in, Intro finishes at once and opens Home.
        Intro intro = start();
        assertTrue(intro.isFinishing());
        assertNextIs(Home.class, intro);
    }
}
