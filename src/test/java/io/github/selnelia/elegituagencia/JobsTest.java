package io.github.selnelia.elegituagencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** One test per job of ../shared/JOBS.md (the build is the run itself). */
public class JobsTest extends AppHarness {

    @Test
    public void screenFromLauncherSwitchesAndSetsAlerts() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherActivity a = (LauncherActivity) Robolectric
                .buildActivity(LauncherActivity.class, launch).setup().get();
        agenda = "{\"dias\":[" + dia(LUNES, "15:00", "Palermo") + "]}";
        a.sorteos.performClick();
        a.turf.performClick();
        assertEquals(TurfAlarm.at(LUNES, "10:15"), alarm(SorteoReceiver.ACTION).triggerAtTime);
        await(TurfAlarm.FIRE, TurfAlarm.at(LUNES, "14:30"));
        a.key.setText("gp");
        a.fecha.setText(LUNES);
        a.hora.setText("20:00");
        a.texto.setText("Gran Premio");
        a.agendar.performClick();
        assertEquals(TurfAlarm.at(LUNES, "20:00"), alarm(RaceAlert.FIRE).triggerAtTime);
        assertEquals("Avisos activos: [\"gp\"]", a.activos.getText().toString());
        a.quitar.performClick();
        a.sorteos.performClick();
        a.turf.performClick();
        assertEquals("Avisos activos: []", a.activos.getText().toString());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void drawFirePostsAndArmsNextSlot() {
        SorteoReceiver.setOn(app, true);
        clock(LUNES, "10:15");
        fire(alarm(SorteoReceiver.ACTION));
        assertEquals(Arrays.asList("Sorteo Previa en vivo"), titles());
        ScheduledAlarm next = alarm(SorteoReceiver.ACTION);
        assertEquals(TurfAlarm.at(LUNES, "12:00"), next.triggerAtTime);
        assertEquals("Primera", shadowOf(next.operation).getSavedIntent().getStringExtra("name"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("envivo", false));
    }

    @Test
    public void turfDownloadsArmsFiresAndPlansNextDay() throws Exception {
        agenda = "{\"dias\":[" + dia(LUNES, "15:00", "Palermo") + ","
                + dia(MARTES, "14:00", "San Isidro") + "]}";
        TurfAlarm.setOn(app, true);
        ScheduledAlarm f = await(TurfAlarm.FIRE, TurfAlarm.at(LUNES, "14:30"));
        await(TurfAlarm.CHECK, TurfAlarm.at(LUNES, "10:30"));
        assertEquals(agenda, pref("turfAgenda"));
        clock(LUNES, "14:30");
        fire(f);
        assertEquals(Arrays.asList("Carreras: ya se toman apuestas"), titles());
        assertEquals(LUNES, pref("turfLast"));
        await(TurfAlarm.FIRE, TurfAlarm.at(MARTES, "13:30"));
    }

    @Test
    public void raceAlertPostsItsTextOnce() throws Exception {
        RaceAlert.set(app, "gp", true, TurfAlarm.at(LUNES, "20:00"), "Gran Premio");
        ScheduledAlarm a = alarm(RaceAlert.FIRE);
        clock(LUNES, "20:00");
        fire(a);
        a.operation.send();   // a repeated delivery
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Turfito"), titles());
        assertEquals("[]", RaceAlert.activeJson(app));
    }

    @Test
    public void bootRearmsDrawRaceAndTurf() throws Exception {
        TurfAlarm.prefs(app).edit().putBoolean("notifOn", true).putBoolean("turfOn", true)
                .putString("turfAgenda", "{\"dias\":[" + dia(LUNES, "15:00", "Palermo") + "]}")
                .putString(RaceAlert.PREF, "{\"gp\":{\"w\":" + TurfAlarm.at(LUNES, "20:00")
                        + ",\"t\":\"Gran Premio\"}}").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TurfAlarm.at(LUNES, "10:15"), alarm(SorteoReceiver.ACTION).triggerAtTime);
        assertEquals(TurfAlarm.at(LUNES, "20:00"), alarm(RaceAlert.FIRE).triggerAtTime);
        await(TurfAlarm.FIRE, TurfAlarm.at(LUNES, "14:30"));
    }
}
