/*
 * Receives every alarm broadcast of the app and drives the recurring draw reminder. onReceive
 * sends race fires to RaceAlert.handle and turf actions to TurfAlarm.handle. A draw fire posts a
 * notification and then schedules the following draw. Any other action, including a null intent,
 * re-arms the draw alarm and race alerts, and also turf alerts when those are on. schedule walks
 * forward day by day in Argentina time to find the next slot, and set arms it with request code 1,
 * so only one draw alarm is pending at a time. The "notifOn" preference gates both scheduling and
 * notifying.
 */
package io.github.selnelia.elegituagencia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SorteoReceiver extends BroadcastReceiver {
    static final String ACTION = "io.github.exampledev.elegituagencia.SORTEO";
    static final String CH = "sorteos_en_vivo";
    /**
     * All slot and holiday calculations use this zone, whatever zone the device is set to.
     */
    static final TimeZone TZ = TimeZone.getTimeZone("America/Argentina/Buenos_Aires");
    // Minutos del día (hora Argentina) de cada sorteo: 10:15, 12:00, 15:00, 18:00, 21:00.
    // Los miércoles se suma la Nocturna de Santa Fe a las 22:00.
    static final int[] HORARIOS = {615, 720, 900, 1080, 1260};
    /**
     * NOMBRES[i] names the draw at HORARIOS[i]; schedule indexes both only with 0..4.
     */
    static final String[] NOMBRES = {"Previa", "Primera", "Matutina", "Vespertina", "Nocturna"};
    // Feriados (no hay sorteo).
    static final String[] FERIADOS = {
        "2026-12-08", "2026-12-25", "2027-01-01"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action and ends in the final else branch, which re-arms
        // everything.
        String act = intent != null ? intent.getAction() : null;
        // Alarmas exactas propias de las carreras, SIN goAsync. No deben caer al rearme genérico.
        if (RaceAlert.FIRE.equals(act)) {
            // Runs synchronously inside onReceive, and any failure is swallowed so the receiver
            // still returns normally.
            try { RaceAlert.handle(context, intent); } catch (Throwable t) {}
            return;
        }
        if (TurfAlarm.FIRE.equals(act) || TurfAlarm.CHECK.equals(act)) {
            // goAsync deja terminar el trabajo fuera de onReceive; TurfAlarm recibe el pending (o null).
            PendingResult pend = null;
            // If goAsync throws, TurfAlarm receives null instead of a pending result.
            try { pend = goAsync(); } catch (Throwable t) {}
            TurfAlarm.handle(context, intent, pend);
            return;
        }
        if (ACTION.equals(act)) {
            long w = intent.getLongExtra("when", 0);
            String name = intent.getStringExtra("name");
            long now = System.currentTimeMillis();
            // Aviso al empezar el sorteo. Si vence un toque más tarde (<30 min) igual avisa; más
            // tarde se omite ese aviso. Después, agenda el SIGUIENTE después de AHORA (y de w).
            if (name != null && (w == 0 || now - w < 30 * 60 * 1000)) notify(context, name);
            // The search starts a minute past the later of now and w, because schedule accepts any
            // slot >= its start. A 12:00 fire delivered at 12:00:00.3 searches from 12:01:00.3 and
            // arms 15:00. Using w also covers an alarm delivered early.
            schedule(context, Math.max(now, w) + 60_000);
        } else {
            schedule(context, System.currentTimeMillis());
            try { RaceAlert.rescheduleAll(context); } catch (Throwable t) {}
            // Si los avisos del turf están encendidos, los refresca en segundo plano.
            if (TurfAlarm.isOn(context)) {
                PendingResult pend = null;
                try { pend = goAsync(); } catch (Throwable t) {}
                TurfAlarm.refreshAsync(context, pend);
            }
        }
    }

    /** ¿Fecha (en calendario hora Argentina) es feriado o no laborable? */
    static boolean feriado(Calendar c) {
        // Calendar.MONTH is zero-based, hence +1; the fields are read in whatever zone the
        // caller's calendar uses, TZ in schedule.
        String ymd = String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        for (String f : FERIADOS) if (f.equals(ymd)) return true;
        return false;
    }

    static void schedule(Context c) { schedule(c, System.currentTimeMillis()); }

    /** ¿El usuario encendió los avisos? (persistido) */
    static boolean isOn(Context c) {
        return c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("notifOn", false);
    }

    static void setOn(Context c, boolean on) {
        c.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("notifOn", on).apply();
        // Switching off also cancels the pending alarm, and notify re-checks the flag for a fire
        // that is already on its way.
        if (on) schedule(c); else cancel(c);
    }

    static PendingIntent pending(Context c, Intent i, int baseFlag) {
        // With a fixed request code, FLAG_UPDATE_CURRENT in set replaces the extras of the single
        // alarm, and cancel's bare action intent still matches it.
        return PendingIntent.getBroadcast(c, 1, i,
                baseFlag | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /** Cancela la alarma pendiente del próximo sorteo. */
    static void cancel(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = pending(c, new Intent(c, SorteoReceiver.class).setAction(ACTION),
                    PendingIntent.FLAG_NO_CREATE);
            if (pi != null) { if (am != null) am.cancel(pi); pi.cancel(); }
        } catch (Throwable t) {}
    }

    static void schedule(Context c, long now) {
        // Scheduling while switched off acts as a cancel.
        if (!isOn(c)) { cancel(c); return; }
        try {
            Calendar cal = Calendar.getInstance(TZ);
            cal.setTimeInMillis(now);
            // Searches at most 15 days; if every one is a Sunday or listed holiday, no alarm is
            // armed.
            for (int d = 0; d < 15; d++) { // busca el próximo sorteo (salta domingos y feriados)
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                if (dow != Calendar.SUNDAY && !feriado(cal)) {
                    // Wednesdays get a sixth slot, at 22:00.
                    int n = (dow == Calendar.WEDNESDAY) ? 6 : 5; // miércoles + nocturna Santa Fe
                    for (int i = 0; i < n; i++) {
                        int m = (i < 5) ? HORARIOS[i] : 22 * 60; // 22:00 Nocturna Santa Fe
                        String nm = (i < 5) ? NOMBRES[i] : "Nocturna de Santa Fe";
                        Calendar slot = Calendar.getInstance(TZ);
                        // clear() zeroes the seconds and milliseconds, so w falls exactly on the
                        // minute.
                        slot.clear();
                        slot.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
                                m / 60, m % 60, 0);
                        long w = slot.getTimeInMillis();
                        // The first slot not before now wins. Saturday at 21:30 has none left,
                        // Sunday is skipped, and the result is Monday 10:15.
                        if (w >= now) { set(c, w, nm); return; }
                    }
                }
                cal.add(Calendar.DATE, 1); // siguiente día, a medianoche (incluso si hoy no hay sorteo)
                cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
                // now is raised to this midnight; later-day slots are never earlier than it.
                if (cal.getTimeInMillis() > now) now = cal.getTimeInMillis();
            }
        } catch (Throwable t) {}
    }

    static void set(Context c, long w, String nm) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = pending(c,
                new Intent(c, SorteoReceiver.class)
                        .setAction(ACTION).putExtra("when", w).putExtra("name", nm),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Exact alarms are used before API 31 or when permitted, falling back to an inexact alarm
        // on a SecurityException. Before API 23, which lacks the idle-allowed calls, setExact is used.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        try {
            if (Build.VERSION.SDK_INT < 23) am.setExact(AlarmManager.RTC_WAKEUP, w, pi);
            else if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, w, pi);
            else       am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, w, pi);
        } catch (SecurityException se) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, w, pi);
        }
    }

    static void notify(Context c, String nm) {
        NotificationManager nmgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nmgr == null) return;
        // Checked again here because an alarm armed before switching off can still be delivered.
        if (!isOn(c)) return; // apagado (la agenda todavía estaba encolada) → no avisa
        // Respeta el permiso del SISTEMA (POST_NOTIFICATIONS desde Android 13).
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CH, "Sorteos en vivo", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Aviso cuando empieza cada sorteo de la quiniela");
            // Called on every notification; for an existing channel id the system keeps the user's
            // importance and sound settings.
            nmgr.createNotificationChannel(ch);
            b = new Notification.Builder(c, CH);
            b.setTimeoutAfter(45L * 60 * 1000);
        } else {
            b = new Notification.Builder(c);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        Intent oi = new Intent(c, LauncherActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("envivo", true); // abre en la sección En vivo
        int f = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 2 keeps this content intent apart from the one the race notifications use.
        PendingIntent pi = PendingIntent.getActivity(c, 2, oi, f);
        b.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Sorteo " + nm + " en vivo")
                .setContentText("Está empezando ahora. Tocá para verlo en la app.")
                .setColor(0xFFF5C400).setContentIntent(pi).setAutoCancel(true).setShowWhen(true);
        // A fixed id means each new draw notification replaces the previous one.
        nmgr.notify(100, b.build());
    }
}
