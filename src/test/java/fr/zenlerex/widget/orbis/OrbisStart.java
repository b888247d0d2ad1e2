package fr.zenlerex.widget.orbis;

import static fr.zenlerex.widget.orbis.Host.*;

import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (run.sh): Robolectric is the app's host here. Opens the info screen, saves the token
 * given in orbis.token, places both widgets and prints what they show. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbisStart {
    @Test
    public void start() throws Exception {
        System.out.println("widget API: " + Cfg.HUB + "api/widget/" + Cfg.APP);
        MainActivity[] a = new MainActivity[1];
        settle(() -> a[0] = Robolectric.setupActivity(MainActivity.class));
        ViewGroup col = (ViewGroup) ((ViewGroup) ((ViewGroup) a[0].findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("MainActivity:");
        for (int i = 0; i < col.getChildCount(); i++) {
            TextView t = (TextView) col.getChildAt(i);
            System.out.println("  " + (t instanceof EditText ? "[" + t.getHint() + "]" : t.getText()));
        }
        String token = System.getProperty("orbis.token", "");
        if (!token.isEmpty()) {
            ((EditText) col.getChildAt(4)).setText(token);
            settle(col.getChildAt(5)::performClick);
            System.out.println("  save " + token + " → " + ShadowToast.getTextOfLatestToast());
        }
        show(FreeWidget.class);
        show(SubscriberWidget.class);
    }

    static void show(Class<? extends AppWidgetProvider> cls) throws InterruptedException {
        int id = place(cls);
        for (boolean wide : new boolean[] {false, true}) {
            View v = view(id, wide);
            System.out.println(cls.getSimpleName() + (wide ? " wide:" : " small:"));
            System.out.println("  name: " + text(v, R.id.name) + " | title: " + text(v, R.id.title) + " | line: " + text(v, R.id.line));
            if (wide) System.out.println("  badge: " + text(v, R.id.badge) + " | cta: " + text(v, R.id.cta) + " → " + target(v, R.id.cta));
            System.out.println("  tap → " + target(v, R.id.root));
        }
    }
}
