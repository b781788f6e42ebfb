/*
 * Checks the floating overlay service: how MainActivity starts and stops it, the window it adds,
 * and how its toggle and AutoReplyConfig's auto-reply flag keep in step from either side,
 * including at the free daily limit. Robolectric does not run started services by itself, so these
 * tests read the start and stop requests from the application shadow and build the service
 * themselves. Windows are read from the shadow WindowManager. The toggle's state is read from the
 * drawable resource it was created from: circle_inner while auto-reply is on, circle_inner_red
 * while off.
 */
package com.example.chatvoicereplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {

    private Application app;
    private AutoReplyConfig config;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        config = AutoReplyConfig.getInstance(app);
    }

    @Test
    public void mainScreenSwitchStartsServiceAndItsWindowAppears() {
        config.setWsUrl("ws://127.0.0.1:1/"); // nothing listens there
        // Overlay drawing is allowed only in this test, before the switch that asks for the
        // service is flipped.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CompoundButton) activity.findViewById(R.id.switch_floating_window)).setChecked(true);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(FloatingWindowService.class, intent).create();
        // The service's window is taken as the last view added, because the activity built above
        // has added its own window to the same list first.
        View window = windows().get(windows().size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        assertNotNull(window.findViewById(R.id.view_outer_circle));
    }

    @Test
    public void tapTogglesAutoReplyAndTheCircleFollows() {
        Robolectric.setupService(FloatingWindowService.class);
        // No activity is built here, so the service's window is the only one; it starts red
        // because auto-reply is off after the reset.
        ImageView toggle = windows().get(0).findViewById(R.id.btn_toggle);
        assertEquals(R.drawable.circle_inner_red, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertTrue(config.isAutoReplyEnabled());
        assertEquals(R.drawable.circle_inner, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertFalse(config.isAutoReplyEnabled());
        assertEquals(R.drawable.circle_inner_red, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void circleFollowsAutoReplySwitchedOnMainScreen() {
        config.setWsUrl("ws://127.0.0.1:1/"); // nothing listens there
        Robolectric.setupService(FloatingWindowService.class);
        ImageView toggle = windows().get(0).findViewById(R.id.btn_toggle);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton autoReply = activity.findViewById(R.id.switch_auto_reply);
        autoReply.setChecked(true);
        // The circle changes only after the main looper runs, so the looper is idled after each
        // switch change before the drawable is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.circle_inner, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        autoReply.setChecked(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.circle_inner_red, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mainScreenSwitchShowsRunningWindowAndTakesItAway() {
        config.setWsUrl("ws://127.0.0.1:1/"); // nothing listens there
        ServiceController<FloatingWindowService> controller = Robolectric.buildService(FloatingWindowService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton floating = activity.findViewById(R.id.switch_floating_window);
        // With the service already created, the screen opens with the switch on and must not ask
        // for a second start.
        assertTrue(floating.isChecked());
        assertEquals(null, shadowOf(app).getNextStartedService());
        floating.setChecked(false);
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService only records the request; destroying the controller plays the system's part,
        // after which a new MainActivity must show the switch off.
        controller.destroy();
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get()
                .<CompoundButton>findViewById(R.id.switch_floating_window).isChecked());
    }

    @Test
    public void tapAtFreeLimitIsRefused() {
        // A count equal to the limit, for example 10 of 10, is enough for the tap to be refused
        // and the circle to stay red.
        config.setTodayReplyCount(config.getFreeUserDailyReplyLimit());
        Robolectric.setupService(FloatingWindowService.class);
        ImageView toggle = windows().get(0).findViewById(R.id.btn_toggle);
        toggle.performClick();
        assertFalse(config.isAutoReplyEnabled());
        assertEquals("今日免费回复次数已用完，升级VIP可无限回复", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.circle_inner_red, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void limitReachedStopsServiceAndWindowGoes() {
        ServiceController<FloatingWindowService> controller = Robolectric.buildService(FloatingWindowService.class).create();
        assertEquals(1, windows().size());
        config.setAutoReplyEnabled(true);
        // One below the limit, so this increment reaches it; the config itself must then turn
        // auto-reply off and ask for the service to stop.
        config.setTodayReplyCount(config.getFreeUserDailyReplyLimit() - 1);
        config.incrementReplyCount();
        assertFalse(config.isAutoReplyEnabled());
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();   // 系统按 stopService 销毁服务
        // Destroying the service removes its window, leaving no window at all.
        assertTrue(windows().isEmpty());
    }

    /**
     * Returns every view added through the application's WindowManager, as recorded by its
     * Robolectric shadow, including any activity window.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }
}
