package com.mibevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import com.mibevel.UI.intro.UpfrontActivityIntro;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginScreen() {
        UpfrontActivityIntro intro = startIntro();
        assertNotNull(intro.findViewById(R.id.loginInputEmail));
        assertNotNull(intro.findViewById(R.id.loginInputPassword));
        assertEquals("SIGN UP", ((Button) intro.findViewById(R.id.loginBtnSubmit)).getText().toString());
        assertEquals("LOGIN", ((Button) intro.findViewById(R.id.loginBtnSignup)).getText().toString());
    }
}
