/*
 * The start command (README): Robolectric is the host. It opens the app as the launcher does, from
 * the launch intent of the real manifest, and prints what the screen shows.
 */
package io.github.selnelia.elegituagencia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println(a.getTitle());
        print(a.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    static void print(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = v.getClass().getSimpleName() + ": " + t.getText();
            if (t.getText().length() == 0 && t.getHint() != null) s += "[" + t.getHint() + "]";
            if (v instanceof CompoundButton) s += ((CompoundButton) v).isChecked() ? " (sí)" : " (no)";
            System.out.println(s);
        }
    }
}
