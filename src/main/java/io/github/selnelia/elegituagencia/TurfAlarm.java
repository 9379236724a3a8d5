/*
 * Posts one reminder a day, 30 minutes before the first race of the earliest day in a downloaded
 * schedule that has not yet been notified. setOn stores the "turfOn" flag and either calls
 * refreshAsync or cancelAll. refreshAsync downloads the JSON schedule on a worker thread, caches
 * it as "turfAgenda" and calls plan. plan schedules one FIRE alarm and one CHECK alarm at the next
 * fixed check time; SorteoReceiver hands both to handle. handle notifies, records the day in
 * "turfLast" and refreshes again, so the loop continues.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Aviso "ya se toman apuestas" (30 min antes de la 1ª carrera), elegible.
 *
 * Se baja una agenda con la hora de la 1ª carrera de cada día y se programa una
 * alarma ÚNICA 30 min antes de la largada más temprana que todavía no se avisó.
 * A la recepción se chequea que estemos dentro de una ventana corta alrededor
 * de esa hora. La agenda se vuelve a bajar en 3 horarios fijos del día:
 * 08:00, 10:30 y 12:30.
 */
public class TurfAlarm {

    /**
     * fetch appends a "?t=" query that changes each minute. The system property
     * "elegi.agenda.url" replaces this address (README: the stand-in in stubs/).
     */
    static final String URL_AGENDA =
            "https://agenda.example/carreras_agenda.json";
    static final TimeZone TZ = SorteoReceiver.TZ;
    static final String FIRE = "io.github.selnelia.elegituagencia.TURF_FIRE";
    static final String CHECK = "io.github.selnelia.elegituagencia.TURF_CHECK";
    /**
     * FIRE and CHECK both target SorteoReceiver, so action plus request code identify which
     * PendingIntent to update or cancel.
     */
    static final int RC_FIRE = 12, RC_CHECK = 11, RC_OPEN = 13;
    static final String CH = "carreras";
    static final int NOTIF_ID = 200;

    static final long ANTES = 30 * 60 * 1000L;      // 30 min antes de la 1ª carrera
    /**
     * Example: race at 15:00 gives a trigger at 14:30; at 14:33 it is still scheduled, but at
     * 14:36 that day is dropped.
     */
    static final long GRACIA = 5 * 60 * 1000L;      // acepta una hora prevista que
                                                    // ya pasó hace poco
    static final long TOL = 15 * 60 * 1000L;        // ventana tras la hora prevista
                                                    // en la que el aviso vale
    // Horarios de chequeo (minutos del día): 08:00, 10:30, 12:30.
    static final int[] CHECKS = {8 * 60, 10 * 60 + 30, 12 * 60 + 30};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    static boolean isOn(Context c) { return prefs(c).getBoolean("turfOn", false); }

    static void setOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("turfOn", on).apply();
        // There is no broadcast to finish here, so the PendingResult is null.
        if (on) refreshAsync(c, null); else cancelAll(c);
    }

    /** Baja la agenda (async) y reprograma. Off-main, en un hilo. */
    static void refreshAsync(final Context c, final BroadcastReceiver.PendingResult pr) {
        // The application context is used because the worker thread can outlive the caller's
        // context.
        final Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        new Thread(new Runnable() { public void run() {
            try {
                if (isOn(app)) {
                    String body = fetch();
                    if (body != null) {
                        // The body is parsed only so that a malformed body throws before it is
                        // cached, sending control to the catch.
                        new JSONObject(body);   // valida
                        prefs(app).edit().putString("turfAgenda", body).apply();
                    }
                    plan(app);                  // con agenda nueva o cacheada
                } else {
                    cancelAll(app);
                }
            } catch (Throwable t) {
                // A failed download or parse still reschedules from whatever schedule is already
                // cached.
                try { plan(app); } catch (Throwable ignored) {} // cae a la cacheada
            } finally {
                // Runs on success or failure, so the receiver's pending broadcast is always
                // released.
                if (pr != null) try { pr.finish(); } catch (Throwable ignored) {}
            }
        }}).start();
    }

    static String fetch() {
        HttpURLConnection cn = null;
        try {
            // Minutes since epoch, so the URL repeats only within the same minute.
            long min = System.currentTimeMillis() / 60000L;
            URL u = new URL(System.getProperty("elegi.agenda.url", URL_AGENDA) + "?t=" + min); // evita caché: cambia cada minuto
            cn = (HttpURLConnection) u.openConnection();
            cn.setConnectTimeout(8000);
            cn.setReadTimeout(8000);
            cn.setUseCaches(false);
            cn.setRequestProperty("Cache-Control", "no-cache");
            int code = cn.getResponseCode();
            // Any status other than 200 returns null, and the cached schedule is kept.
            if (code != 200) return null;
            InputStream in = cn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int k;
            while ((k = in.read(b)) > 0) bo.write(b, 0, k);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (cn != null) cn.disconnect();
        }
    }

    /**
     * When extras is given, that same Intent gets its class and action overwritten. FLAG_IMMUTABLE
     * is added on API 23 and later.
     */
    static PendingIntent pi(Context c, String action, int rc, Intent extras, int flags) {
        Intent it = extras != null ? extras : new Intent();
        it.setClass(c, SorteoReceiver.class);
        it.setAction(action);
        int f = flags | (Build.VERSION.SDK_INT >= 23 /*M*/ ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(c, rc, it, f);
    }

    static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // i == 0 handles CHECK and i == 1 handles FIRE. FLAG_NO_CREATE returns null when no such
        // PendingIntent exists, so nothing is created just to cancel it.
        for (int i = 0; i < 2; i++) {
            try {
                PendingIntent a = pi(c, i == 0 ? CHECK : FIRE, i == 0 ? RC_CHECK : RC_FIRE,
                                     null, PendingIntent.FLAG_NO_CREATE);
                if (a != null && am != null) am.cancel(a);
                if (a != null) a.cancel();
            } catch (Throwable ignored) {}
        }
    }

    /** ms epoch de fecha "AAAA-MM-DD" + hora "HH:MM" (en la zona TZ). */
    static long at(String fecha, String hora) {
        try {
            String[] d = fecha.split("-");
            String[] h = hora.split(":");
            Calendar c = Calendar.getInstance(TZ);
            // clear() zeroes milliseconds and other fields, so equal inputs give equal times.
            c.clear();
            // Months are zero-based, hence the minus one. A time of "14:30" or "14:30:00" gives 14
            // and 30, because only the first two minute characters are read. Any parse failure
            // returns 0, which plan skips.
            c.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1,
                  Integer.parseInt(d[2]), Integer.parseInt(h[0].trim()),
                  Integer.parseInt(h[1].trim().substring(0, 2)), 0);
            return c.getTimeInMillis();
        } catch (Throwable t) { return 0L; }
    }

    /** Calcula la alarma ÚNICA (30 min antes de la 1ª largada más temprana,
        elegible) + el próximo chequeo. */
    static void plan(Context c) {
        if (!isOn(c)) { cancelAll(c); return; }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        // The date last notified; that day is excluded even if its race is still ahead.
        String lastOk = prefs(c).getString("turfLast", "");
        long best = 0; String bestFecha = null, bestHora = null, bestHipo = null;
        try {
            // With nothing cached the default "{}" has no "dias", so the loop never runs and best
            // stays 0.
            JSONArray dias = new JSONObject(prefs(c).getString("turfAgenda", "{}"))
                    .optJSONArray("dias");
            for (int i = 0; dias != null && i < dias.length(); i++) {
                JSONObject d = dias.getJSONObject(i);
                String fecha = d.optString("fecha"), hora = d.optString("hora");
                long full = at(fecha, hora);
                if (full == 0) continue;
                if (fecha.equals(lastOk)) continue;  // ya avisado este día
                long tr = full - ANTES;  // 30 min antes de la 1ª carrera
                if (tr <= now - GRACIA) continue;    // ya pasó
                // The earliest trigger wins; on a tie the first entry is kept.
                if (best == 0 || tr < best) {
                    best = tr; bestFecha = fecha; bestHora = hora;
                    bestHipo = d.optString("hipodromo");
                }
            }
        } catch (Throwable ignored) {}

        // Alarma ÚNICA de largada
        PendingIntent fire = pi(c, FIRE, RC_FIRE, null, PendingIntent.FLAG_NO_CREATE);
        // When no day qualifies, any pending FIRE alarm is cancelled so a stale one cannot fire.
        if (best == 0) {
            if (fire != null) { am.cancel(fire); fire.cancel(); }
        } else {
            // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so handle
            // reads the newly chosen day.
            PendingIntent rec = pi(c, FIRE, RC_FIRE,
                    /* ACTUALIZA los extras */
                    new Intent().putExtra("when", best).putExtra("fecha", bestFecha)
                                .putExtra("hora", bestHora).putExtra("hipo", bestHipo),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // A trigger within the grace period can already be past; it is pushed one second
            // ahead.
            long when = Math.max(best, now + 1000);
            // Exacta si el sistema lo permite; si no, inexacta permitida bajo Doze. Antes de API 23
            // no hay llamadas para Doze: se usa setExact.
            boolean exactOk = true;
            // From API 31, exact alarms need the app to be allowed them; otherwise the inexact
            // Doze-allowed call is used.
            if (Build.VERSION.SDK_INT >= 31) {
                exactOk = am.canScheduleExactAlarms();
            }
            try {
                if (Build.VERSION.SDK_INT < 23) am.setExact(AlarmManager.RTC_WAKEUP, when, rec);
                else if (exactOk) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, rec);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, rec);
            } catch (SecurityException se) {
                // Falls back to an inexact alarm if the exact call is refused.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, rec);
            }
        }

        // Próximo chequeo: el próximo horario fijo que caiga en el futuro.
        Calendar cal = Calendar.getInstance(TZ);
        long ch = 0;
        // q = 0 tries today's times and q = 1 tomorrow's. Example: at 11:00 the result is 12:30
        // today; at 12:45 it is 08:00 tomorrow. The break ends the inner loop, and ch != 0 ends
        // the outer one.
        for (int q = 0; q < 2 && ch == 0; q++) for (int m : CHECKS) {
            cal.setTimeInMillis(now);
            cal.add(Calendar.DATE, q);
            cal.set(Calendar.HOUR_OF_DAY, m / 60);
            cal.set(Calendar.MINUTE, m % 60);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Times less than a minute ahead are skipped, so a check never fires immediately and
            // loops.
            if (cal.getTimeInMillis() > now + 60000L) { ch = cal.getTimeInMillis(); break; }
        }
        try {
            PendingIntent cp = pi(c, CHECK, RC_CHECK, null, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ch, cp);
            return;
        } catch (Throwable ignored) {}
        try {
            // Used only if the Doze-allowed call threw.
            am.set(AlarmManager.RTC_WAKEUP, ch,
                    pi(c, CHECK, RC_CHECK, null, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Throwable ignored) {}
    }

    /** Recepción desde SorteoReceiver. true si era de carreras (lo maneja). */
    static boolean handle(Context c, Intent in, BroadcastReceiver.PendingResult pr) {
        String action = in != null ? in.getAction() : null;
        if (FIRE.equals(action)) {
            long when = in.getLongExtra("when", 0);
            String fecha = in.getStringExtra("fecha");
            long now = System.currentTimeMillis();
            // Example: with when at 14:30 the notice is accepted from 14:28 until just before
            // 14:45. A when of 0 skips the window check, and a date equal to "turfLast" is never
            // notified twice.
            if (isOn(c) && fecha != null && !fecha.equals(prefs(c).getString("turfLast", ""))
                    && (when == 0 || (now >= when - 120000L && now - when < TOL))) {
                // The date is saved before notifying, so the next plan skips this day.
                prefs(c).edit().putString("turfLast", fecha).apply();
                notify(c, in.getStringExtra("hipo"), in.getStringExtra("hora"));
            }
            // Runs whether or not a notice was posted. The next day is then scheduled, and pr is
            // finished on the worker thread.
            refreshAsync(c, pr);   // programa la próxima
            return true;
        }
        if (CHECK.equals(action)) {
            refreshAsync(c, pr);   // baja agenda nueva + plan
            return true;
        }
        // False lets the caller handle actions that are not for races.
        return false;
    }

    static void notify(Context c, String hipo, String hora) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Without the permission on API 33 and later, nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 /*TIRAMISU*/ && c.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return; // sin permiso, silencio
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26 /*O*/) {
            NotificationChannel ch = new NotificationChannel(CH, "Carreras",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Aviso 30 min antes de la 1ª carrera");
            // Creating a channel with an existing id on every call is allowed by the platform.
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(c, CH);
            // The notice removes itself after one hour.
            b.setTimeoutAfter(3600000L);
        } else {
            b = new Notification.Builder(c);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        Intent open = new Intent(c, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // RC_OPEN keeps this activity PendingIntent apart from the alarm ones.
        PendingIntent pi = PendingIntent.getActivity(c, RC_OPEN, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // An empty or null racecourse name just drops the " de ..." part.
        String lug = hipo != null && hipo.length() > 0 ? " de " + hipo : "";
        String msg = "Turfito: la 1ª carrera" + lug + " larga a las "
                + (hora == null ? "" : hora) + ". Ya podés hacer tu jugada en tu agencia.";
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
         .setContentTitle("Carreras: ya se toman apuestas")
         .setContentText(msg)
         .setStyle(new Notification.BigTextStyle().bigText(msg))
         .setColor(0xFFF5C400)
         .setContentIntent(pi)
         .setAutoCancel(true)
         .setShowWhen(true);
        // A fixed id means a new notice replaces any earlier one still showing.
        nm.notify(NOTIF_ID, b.build());
    }
}
