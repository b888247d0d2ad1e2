package fr.zenlerex.widget.orbis;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Plays the home screen's part for the tests and the start: places widgets and reads what they show. */
final class Host {
    static Context app() { return RuntimeEnvironment.getApplication(); }

    static AppWidgetManager mgr() { return AppWidgetManager.getInstance(app()); }

    /** Places a widget; its onUpdate runs and the refresh it starts is waited for. */
    static int place(Class<? extends AppWidgetProvider> cls) throws InterruptedException {
        int[] id = new int[1];
        settle(() -> id[0] = shadowOf(mgr()).createWidget(cls, R.layout.widget_small));
        return id[0];
    }

    static void resize(int id, int minWidth) throws InterruptedException {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        settle(() -> mgr().updateAppWidgetOptions(id, o));
    }

    /** Runs the action, then joins the refresh threads it started (plain new Thread names) and idles the main looper. */
    static void settle(Runnable action) throws InterruptedException {
        Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Applies the widget's last RemoteViews as a host would at the small (110x110) or wide (220x100) size. */
    static View view(int id, boolean wide) {
        Map<Integer, Object> infos = ReflectionHelpers.getField(shadowOf(mgr()), "widgetInfos");
        RemoteViews rv = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        return rv.apply(app(), new FrameLayout(app()), null, wide ? new SizeF(220f, 100f) : new SizeF(110f, 110f));
    }

    /** The text of a view, or null when the layout lacks it or it is hidden. */
    static String text(View v, int viewId) {
        TextView t = v.findViewById(viewId);
        return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
    }

    static PendingIntent tap(View v, int viewId) {
        return (PendingIntent) v.findViewById(viewId).getTag(com.android.internal.R.id.pending_intent_tag);
    }

    /** Where a tap goes: the URL it opens, or the activity's class name. */
    static String target(View v, int viewId) {
        Intent i = shadowOf(tap(v, viewId)).getSavedIntent();
        return i.getData() != null ? i.getDataString() : i.getComponent().getClassName();
    }
}
