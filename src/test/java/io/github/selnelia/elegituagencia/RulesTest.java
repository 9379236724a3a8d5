package io.github.selnelia.elegituagencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The rules the jobs rest on, grouped by part. */
public class RulesTest extends AppHarness {
    static final String AGENDA = "{\"dias\":[" + dia(LUNES, "15:00", "Palermo") + ","
            + dia(MARTES, "14:00", "San Isidro") + "]}";

    void drawAt(String fecha, String hora, String slotFecha, String slotHora, String name) {
        clock(fecha, hora);
        SorteoReceiver.setOn(app, true);
        ScheduledAlarm a = alarm(SorteoReceiver.ACTION);
        assertEquals(TurfAlarm.at(slotFecha, slotHora), a.triggerAtTime);
        assertEquals(name, shadowOf(a.operation).getSavedIntent().getStringExtra("name"));
    }

    @Test
    public void drawSlotsSkipSundaysAndHolidaysAndAddWednesdayNight() {
        drawAt("2026-12-23", "21:30", "2026-12-23", "22:00", "Nocturna de Santa Fe");
        drawAt("2026-12-24", "21:30", "2026-12-26", "10:15", "Previa");    // 25: feriado
        drawAt("2026-12-26", "21:30", "2026-12-28", "10:15", "Previa");    // 27: domingo
    }

    @Test
    public void lateDrawFirePostsNothingButArmsNext() {
        SorteoReceiver.setOn(app, true);
        clock(LUNES, "10:46");
        fire(alarm(SorteoReceiver.ACTION));
        assertTrue(titles().isEmpty());
        assertEquals(TurfAlarm.at(LUNES, "12:00"), alarm(SorteoReceiver.ACTION).triggerAtTime);
    }

    @Test
    public void switchingDrawsOffCancelsAndSilencesAQueuedFire() {
        SorteoReceiver.setOn(app, true);
        Intent queued = shadowOf(alarm(SorteoReceiver.ACTION).operation).getSavedIntent();
        SorteoReceiver.setOn(app, false);
        assertNull(alarm(SorteoReceiver.ACTION));
        clock(LUNES, "10:15");
        new SorteoReceiver().onReceive(app, queued);
        assertTrue(titles().isEmpty());
        assertNull(alarm(SorteoReceiver.ACTION));
    }

    @Test
    public void turfSkipsNotifiedDayAndPlansNextCheck() throws Exception {
        agenda = AGENDA;
        TurfAlarm.prefs(app).edit().putString("turfLast", LUNES).commit();
        clock(LUNES, "12:45");
        TurfAlarm.setOn(app, true);
        await(TurfAlarm.FIRE, TurfAlarm.at(MARTES, "13:30"));
        await(TurfAlarm.CHECK, TurfAlarm.at(MARTES, "08:00"));
    }

    @Test
    public void turfGraceAndFireWindow() throws Exception {
        agenda = AGENDA;
        clock(LUNES, "14:33");
        TurfAlarm.setOn(app, true);
        ScheduledAlarm late = await(TurfAlarm.FIRE, TurfAlarm.at(LUNES, "14:33") + 1000);
        clock(LUNES, "14:36");
        TurfAlarm.plan(app);
        assertEquals(TurfAlarm.at(MARTES, "13:30"), alarm(TurfAlarm.FIRE).triggerAtTime);
        clock(LUNES, "14:45");   // 15 min after the planned 14:30
        new SorteoReceiver().onReceive(app, shadowOf(late.operation).getSavedIntent());
        assertTrue(titles().isEmpty());
        assertNull(pref("turfLast"));
    }

    @Test
    public void failedOrMalformedDownloadPlansFromCache() throws Exception {
        TurfAlarm.prefs(app).edit().putString("turfAgenda", AGENDA).commit();
        agenda = "{\"dias\":[]}";
        status = 500;
        TurfAlarm.setOn(app, true);
        await(TurfAlarm.FIRE, TurfAlarm.at(LUNES, "14:30"));
        ScheduledAlarm check = await(TurfAlarm.CHECK, TurfAlarm.at(LUNES, "10:30"));
        status = 200;
        agenda = "{\"dias\":[";
        clock(LUNES, "10:30");
        fire(check);
        await(TurfAlarm.CHECK, TurfAlarm.at(LUNES, "12:30"));
        assertEquals(TurfAlarm.at(LUNES, "14:30"), alarm(TurfAlarm.FIRE).triggerAtTime);
        assertEquals(AGENDA, pref("turfAgenda"));
    }

    @Test
    public void raceFireWindow() {
        RaceAlert.set(app, "tarde", true, TurfAlarm.at(LUNES, "20:00"), "Tarde");
        clock(LUNES, "20:20");
        fire(alarm(RaceAlert.FIRE));
        RaceAlert.set(app, "antes", true, TurfAlarm.at(LUNES, "21:00"), "Antes");
        clock(LUNES, "20:58");
        fire(alarm(RaceAlert.FIRE));
        assertEquals(Arrays.asList("Turfito"), titles());
        assertEquals("[]", RaceAlert.activeJson(app));
    }

    @Test
    public void expiredRaceEntriesPrunedAndDropped() {
        RaceAlert.set(app, "a", true, TurfAlarm.at(LUNES, "20:00"), "A");
        RaceAlert.set(app, "b", true, TurfAlarm.at(LUNES, "22:00"), "B");
        clock(LUNES, "20:19");
        assertEquals("[\"a\",\"b\"]", RaceAlert.activeJson(app));
        clock(LUNES, "20:20");
        assertEquals("[\"b\"]", RaceAlert.activeJson(app));
        assertTrue(!pref(RaceAlert.PREF).contains("\"a\""));
        RaceAlert.set(app, "c", true, TurfAlarm.at(LUNES, "20:30"), "C");
        clock(LUNES, "20:31");
        RaceAlert.rescheduleAll(app);
        assertEquals("[\"b\"]", RaceAlert.activeJson(app));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());   // a (already pruned) and b
        RaceAlert.set(app, "", true, TurfAlarm.at(LUNES, "23:00"), "Sin clave");
        assertEquals("[\"b\"]", RaceAlert.activeJson(app));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }
}
