package com.example.chatvoicereplay;

import static com.example.chatvoicereplay.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/** Accounts through the login, register and forgot-password screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String PHONE = "13900000000";
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LoginActivity openLogin() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> WebSocketManager.getInstance(login).isConnected());
        return login;
    }

    private static <T extends Activity> T follow(Activity from, int linkId, Class<T> type) {
        from.findViewById(linkId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks and waits for a toast with that text. */
    private static void clickForToast(Activity activity, int id, String toast) throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in from the form and returns the activity LoginActivity started. */
    private static Intent logIn(LoginActivity login, String password) throws InterruptedException {
        type(login, R.id.edit_phone, PHONE);
        type(login, R.id.edit_password, password);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Sends a code from the screen and types the code the server printed. */
    private void sendCode(Activity screen) throws InterruptedException {
        type(screen, R.id.edit_phone, PHONE);
        clickForToast(screen, R.id.btn_send_code, "验证码已发送");
        type(screen, R.id.edit_code, server.codeFor(PHONE));
        assertFalse(screen.findViewById(R.id.btn_send_code).isEnabled());
    }

    @Test
    public void registerWithPrintedCodeThenLogIn() throws Exception {
        server = AppTestSupport.startServer();
        AutoReplyConfig config = AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setKeywordRules(Collections.singletonList(new AutoReplyConfig.KeywordRule("房", "有房", "text", 99)));
        config.setAutoReplyEnabled(true);
        LoginActivity login = openLogin();

        RegisterActivity register = follow(login, R.id.tv_register, RegisterActivity.class);
        sendCode(register);
        type(register, R.id.edit_password, "secret1");
        type(register, R.id.edit_confirm_password, "secret1");
        clickForToast(register, R.id.btn_register, "注册成功，请登录");
        assertTrue(register.isFinishing());

        Intent main = logIn(login, "secret1");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(config.getKeywordRules().isEmpty());
        assertFalse(config.isAutoReplyEnabled());
        assertEquals(PHONE, AuthManager.getInstance(login).getSavedPhone());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        server = AppTestSupport.startServer();
        server.addAccount(PHONE, "123456");
        LoginActivity login = openLogin();
        type(login, R.id.edit_phone, PHONE);
        type(login, R.id.edit_password, "654321");
        clickForToast(login, R.id.btn_login, "密码错误");
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void savedAccountLogsInByItselfOnNextStart() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.loginAndGetMainIntent(server);

        AppTestSupport.resetSingletons(); // the next start of the app
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> WebSocketManager.getInstance(login).isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedAccountIsKeptWhenTheServerIsDownAtStart() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.loginAndGetMainIntent(server);
        server.stop();

        AppTestSupport.resetSingletons(); // the next start of the app
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> !WebSocketManager.getInstance(login).isConnecting()); // the connection is refused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(AuthManager.getInstance(login).isLoggedIn());
        assertEquals("123456", ((TextView) login.findViewById(R.id.edit_password)).getText().toString());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void outdatedVersionShowsUpdateDialog() throws Exception {
        server = AppServer.start(2, 10); // the app is versionCode 1
        AutoReplyConfig.getInstance(RuntimeEnvironment.getApplication()).setWsUrl(server.url());
        server.addAccount(PHONE, "123456");
        LoginActivity login = openLogin();
        type(login, R.id.edit_phone, PHONE);
        type(login, R.id.edit_password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("版本过旧，请更新后使用",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void forgotPasswordResetsItAndNewPasswordLogsIn() throws Exception {
        server = AppTestSupport.startServer();
        server.addAccount(PHONE, "123456");
        LoginActivity login = openLogin();

        ForgotPasswordActivity forgot = follow(login, R.id.tv_forgot_password, ForgotPasswordActivity.class);
        sendCode(forgot);
        type(forgot, R.id.edit_new_password, "newpass");
        type(forgot, R.id.edit_confirm_password, "newpass");
        clickForToast(forgot, R.id.btn_reset, "密码重置成功，请登录");
        assertTrue(forgot.isFinishing());

        assertEquals(MainActivity.class.getName(), logIn(login, "newpass").getComponent().getClassName());
    }
}
