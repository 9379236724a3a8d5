/*
 * Keeps one-off race reminders keyed by a string. set stores each reminder as {w: trigger time, t:
 * text} in a JSON object in the "app" preferences, then arms a broadcast alarm to SorteoReceiver,
 * which hands the fire back to handle. handle removes the entry and posts a notification only when
 * the fire lands near the stored time. activeJson and rescheduleAll read the same map and prune
 * stale entries. Every load-modify-save of the map runs under the class lock. cancel finds an
 * alarm only because it builds the same action, data and request code that schedule used.
 */
package io.github.selnelia.elegituagencia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Avisos de carreras: cada uno se agenda con una alarma exacta de AlarmManager y se guarda
 *  en las preferencias ("raceAlerts") para poder re-agendarlo o purgarlo. */
public class RaceAlert {
    /**
     * Preference key whose value is the whole map as one JSON string; load returns an empty object
     * when the stored text is missing or not valid JSON.
     */
    static final String PREF = "raceAlerts";
    static final String FIRE = "io.github.exampledev.elegituagencia.RACE_FIRE";
    /** Si ya venció hace más que esto (~20 min), NO avisa (evita avisos tardíos inútiles). */
    static final long TOL = 20L * 60 * 1000;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    static synchronized JSONObject load(Context c) {
        try { return new JSONObject(prefs(c).getString(PREF, "{}")); }
        catch (Throwable t) { return new JSONObject(); }
    }

    static synchronized void save(Context c, JSONObject o) {
        prefs(c).edit().putString(PREF, o.toString()).apply();
    }

    /**
     * Masking the hash to 22 bits keeps it non-negative, so request codes fall in 1000..4195303
     * and notification ids in 5000..4199303. A key always maps to the same values, so scheduling
     * it again replaces its old alarm and notification.
     */
    static int rc(String key) { return (key.hashCode() & 0x3fffff) + 1000; }
    static int notifId(String key) { return (key.hashCode() & 0x3fffff) + 5000; }

    /** PendingIntent único por key (lo usan schedule/cancel). Con texto pone los extras (para
     *  el agendado); sin él se usa solo con FLAG_NO_CREATE (cancelar). */
    static PendingIntent pi(Context c, String key, String text, long when, int baseFlag) {
        Intent i = new Intent(c, SorteoReceiver.class)
                .setAction(FIRE)
                .setData(Uri.parse("elegi://race/" + Uri.encode(key)));
        // Extras are left off when cancelling; matching still succeeds because extras play no part
        // in it.
        if (text != null) i.putExtra("key", key).putExtra("text", text).putExtra("when", when);
        int f = baseFlag | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(c, rc(key), i, f);
    }

    /** Agenda/actualiza (on=true, when>0) o cancela (on=false) el aviso de una carrera. */
    static synchronized void set(Context c, String key, boolean on, long when, String text) {
        if (key == null || key.length() == 0) return;
        JSONObject o = load(c);
        // The earlier alarm for this key is cleared before either branch, so a reschedule never
        // leaves two pending fires, and switching off removes the armed alarm.
        cancel(c, key);
        // on=true with when<=0 takes the else branch and deletes the entry, the same as switching
        // off.
        if (on && when > 0) {
            try { o.put(key, new JSONObject().put("w", when).put("t", text == null ? "" : text)); } catch (Throwable t) {}
            save(c, o); schedule(c, key, when, text);
        } else {
            o.remove(key); save(c, o);
        }
    }

    static void cancel(Context c, String key) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = pi(c, key, null, 0, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) { if (am != null) am.cancel(pi); pi.cancel(); }
        } catch (Throwable t) {}
    }

    static void schedule(Context c, String key, long when, String text) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // A past time is moved to one second from now, while the intent still carries the original
        // when for handle's window check.
        long trig = Math.max(when, System.currentTimeMillis() + 1000);
        PendingIntent pi = pi(c, key, text, when, PendingIntent.FLAG_UPDATE_CURRENT);
        // Exact alarms are used before API 31, or afterwards only when the permission is granted;
        // otherwise, and on a SecurityException, an inexact idle-allowed alarm is set. Before API 23,
        // which lacks the idle-allowed calls, setExact is used.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        try {
            try {
                if (Build.VERSION.SDK_INT < 23) am.setExact(AlarmManager.RTC_WAKEUP, trig, pi);
                else if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
                else       am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
            } catch (SecurityException se) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
            }
        } catch (Throwable t) {}
    }

    /** JSON con las keys activas/vigentes. Purga las ya vencidas. */
    static synchronized String activeJson(Context c) {
        JSONObject o = load(c);
        JSONArray arr = new JSONArray();
        long now = System.currentTimeMillis();
        List<String> rm = new ArrayList<>();
        // keys() iterates the live object, so removals are collected in rm and applied after the
        // loop.
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject e = o.optJSONObject(k);
            long w = e != null ? e.optLong("w", 0) : 0;
            // A future entry, or one less than TOL past, is listed. With w at 20:00, a now of
            // 20:15 lists the entry and 20:25 prunes it. A missing or zero w is pruned.
            if (w > 0 && (now - w) < TOL) arr.put(k);
            else rm.add(k);
        }
        for (String k : rm) o.remove(k);
        if (!rm.isEmpty()) save(c, o);
        return arr.toString();
    }

    /** Re-agenda todos los avisos persistidos. Purga los ya vencidos. */
    static synchronized void rescheduleAll(Context c) {
        try {
            JSONObject o = load(c);
            long now = System.currentTimeMillis();
            List<String> rm = new ArrayList<>();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject e = o.optJSONObject(k);
                long w = e != null ? e.optLong("w", 0) : 0;
                // Only strictly future entries are re-armed, so unlike activeJson this also drops
                // entries that are still within TOL. A null e gives w=0 and goes to rm, so
                // optString is never called on null.
                if (w > now) schedule(c, k, w, e.optString("t")); else rm.add(k);
            }
            // Each removed key is also cancelled so a leftover alarm cannot fire for a deleted
            // entry; the save happens once, after all removals.
            if (!rm.isEmpty()) { for (String k : rm) { o.remove(k); cancel(c, k); } save(c, o); }
        } catch (Throwable t) {}
    }

    /** El alarm vence → notificación + borra la entrada del mapa (una sola vez). */
    static void handle(Context c, Intent in) {
        String key = in.getStringExtra("key");
        // A fire without a key extra cannot be matched to an entry and is dropped.
        if (key == null) return;
        long now = System.currentTimeMillis();
        String text = in.getStringExtra("text");
        boolean valid = false;
        // Atómico: leer + sacar bajo el mismo lock que set/rescheduleAll.
        synchronized (RaceAlert.class) {
            JSONObject o = load(c);
            JSONObject e = o.optJSONObject(key);
            if (e != null) {
                long w = e.optLong("w", 0);
                String t = e.optString("t", "");
                if (t.length() > 0) text = t; // el texto guardado tiene prioridad sobre el del intent
                // The window runs from 2 minutes before w to under TOL after it. With w at 21:00,
                // fires at 20:59 and 21:19 notify, but one at 21:21 does not. The entry is removed
                // in every case, so a repeated fire finds nothing and stays silent.
                valid = (w == 0) || (now >= w - 2 * 60 * 1000 && (now - w) < TOL);
                o.remove(key); save(c, o);
            }
        }
        // The notification is posted after leaving the lock, so map access is not held up by
        // notification work.
        if (valid) notify(c, key, text);
    }

    /** Notificación en el canal "carreras" (lo crea si no existe); el texto lleva el detalle. */
    static void notify(Context c, String key, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // If neither the stored text nor the intent text is non-empty, nothing is shown.
        if (nm == null || text == null || text.length() == 0) return;
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created only on the first notification; later calls reuse it with
            // whatever settings the user gave it.
            if (nm.getNotificationChannel("carreras") == null) {
                NotificationChannel ch = new NotificationChannel(
                        "carreras", "Carreras", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Aviso 30 min antes de la 1ª carrera");
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(c, "carreras");
            b.setTimeoutAfter(40L * 60 * 1000);
        } else {
            b = new Notification.Builder(c);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        Intent oi = new Intent(c, LauncherActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int f = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // A fixed request code and FLAG_UPDATE_CURRENT make every race notification share one
        // content intent that opens LauncherActivity.
        PendingIntent pi = PendingIntent.getActivity(c, TurfAlarm.RC_OPEN, oi, f);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Turfito")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setColor(0xFFF5C400)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setShowWhen(true);
        // Ids are per key, so reminders for different keys stay side by side while a repeat for
        // the same key replaces its old one.
        nm.notify(notifId(key), b.build());
    }
}
