package io.github.selnelia.elegituagencia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Clock, agenda server on this machine, and alarms and notifications as the app leaves them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String LUNES = "2026-12-21", MARTES = "2026-12-22";
    Application app;
    AlarmManager am;
    HttpServer server;
    volatile String agenda;   // null: the server answers 404
    volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        am = app.getSystemService(AlarmManager.class);
        clock(LUNES, "09:00");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = agenda == null ? new byte[0] : agenda.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(agenda == null ? 404 : status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("elegi.agenda.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/carreras_agenda.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("elegi.agenda.url");
    }

    static void clock(String fecha, String hora) {
        SystemClock.setCurrentTimeMillis(TurfAlarm.at(fecha, hora));
    }

    static String dia(String fecha, String hora, String hipodromo) {
        return "{\"fecha\":\"" + fecha + "\",\"hora\":\"" + hora + "\",\"hipodromo\":\"" + hipodromo + "\"}";
    }

    ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    /** Waits for the worker thread of TurfAlarm.refreshAsync to arm action at the given time. */
    ScheduledAlarm await(String action, long at) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ScheduledAlarm a = alarm(action);
            if (a != null && a.triggerAtTime == at) return a;
            Thread.sleep(50);
        }
        throw new AssertionError(action + " not armed at " + at + ": " + alarm(action));
    }

    /** Delivers the alarm's broadcast to the receiver of the manifest. */
    void fire(ScheduledAlarm a) {
        shadowOf(am).fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> titles() {
        List<String> t = new ArrayList<>();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications())
            t.add(n.extras.getString(Notification.EXTRA_TITLE));
        return t;
    }

    String pref(String key) {
        return TurfAlarm.prefs(app).getString(key, null);
    }
}
