/*
 * Runs the app locally under Robolectric for a set time and saves a PNG of the last screen. It
 * starts the AppServer and BaoyuServer classes from stubs and points the app's WebSocket URL at
 * the first. It then opens LoginActivity and keeps launching whatever activity the app starts,
 * driving the main looper in 100 ms steps. When time runs out it draws the current activity's
 * window into a bitmap, writes the file and stops both servers.
 */
package com.example.chatvoicereplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppServer;
import stubs.BaoyuServer;

/**
 * Starts the app on this machine: the stand-ins from stubs/, then the launcher activity under
 * Robolectric, which plays the host's part (it starts the activities the app asks for and runs the
 * main looper). At the end it saves a picture of the screen.
 * Run: mvn -q test -Dtest=Launcher [-Dlaunch.seconds=20] [-Dlaunch.png=target/screen.png]
 *      [-Dbaoyu.appid=... -Dbaoyu.secret=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    public void launch() throws Exception {
        AppServer server = AppServer.start(1, 10);
        String baoyuAppId = System.getProperty("baoyu.appid", "demo-appid");
        String baoyuSecret = System.getProperty("baoyu.secret", "demo-secret");
        BaoyuServer baoyu = BaoyuServer.start(baoyuAppId, baoyuSecret);
        System.out.println("Baoyu API stand-in: https://www.bypms.cn/open/ (appid " + baoyuAppId + ", secret " + baoyuSecret + ")");
        Application app = RuntimeEnvironment.getApplication();
        // The URL is stored before LoginActivity is built, so the connection the app opens goes to
        // the local server.
        AutoReplyConfig.getInstance(app).setWsUrl(server.url());
        System.out.println("App server stand-in: " + server.url());

        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Deadline in wall-clock milliseconds; launch.seconds defaults to 10, which gives 10,000
        // ms.
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            // The shadow application queues each intent the app passes to startActivity; an intent
            // without a component is skipped.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The started class is built with its own intent and run through setup, and it
                // replaces the activity that gets drawn at the end.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
            // idleFor advances the looper clock and runs the tasks that fall due, while the sleep
            // gives real time to threads outside the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view as laid out for the w360dp-h640dp qualifier; native
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to " + png);
        baoyu.stop();
        server.stop();
    }
}
