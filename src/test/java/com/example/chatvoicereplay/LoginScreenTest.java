/*
 * Checks the input checks on the login and register screens: an empty phone number, and passwords
 * shorter than 6 or longer than 20 characters, are refused with a toast.
 */
package com.example.chatvoicereplay;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void emptyPhoneIsRefusedWithToast() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.btn_login)).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerRefusesPasswordOutside6To20() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13900000000");
        ((EditText) activity.findViewById(R.id.edit_code)).setText("123456");
        // The first password is 7 characters with its spaces but 5 without, so its refusal shows
        // that the length is counted after trimming. The second password is 21 digits.
        for (String password : new String[] {" 12345 ", "123456789012345678901"}) {
            ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
            ((EditText) activity.findViewById(R.id.edit_confirm_password)).setText(password);
            // Clearing the toasts makes each round's assertion see only the toast from its own
            // click.
            ShadowToast.reset();
            ((Button) activity.findViewById(R.id.btn_register)).performClick();
            assertEquals("密码长度需要6-20位", ShadowToast.getTextOfLatestToast());
        }
    }
}
