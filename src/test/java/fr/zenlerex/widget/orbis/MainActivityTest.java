package fr.zenlerex.widget.orbis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static { FakeApi.answer(200, ""); }

    static ViewGroup column(MainActivity a) {
        ViewGroup scroll = a.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

    static String text(MainActivity a, int child) {
        return ((TextView) column(a).getChildAt(child)).getText().toString();
    }

    @Test @Config(qualifiers = "fr")
    public void frenchScreenAndLinksOpenTheSiteAndTheHub() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Orbis — widget", text(a, 0));
        assertTrue(text(a, 1).contains("« Orbis — astuce »"));
        assertEquals("Ouvrir Orbis", text(a, 2));
        column(a).getChildAt(2).performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Cfg.URL, site.getDataString());
        column(a).getChildAt(3).performClick();
        assertEquals(Cfg.HUB + "orbis/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void russianScreenInTheLightPalette() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Orbis — виджет", text(a, 0));
        assertTrue(text(a, 1).contains("«Orbis — совет»"));
        assertEquals("Помощь и iPhone", text(a, 3));
        assertEquals(Color.parseColor("#f6f1ea"), background(a));
    }

    @Test @Config(qualifiers = "night")
    public void nightModeGivesTheDarkPalette() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Color.parseColor("#1c1814"), background(a));
        assertEquals(Color.parseColor("#f0e7dc"), ((TextView) column(a).getChildAt(0)).getCurrentTextColor());
    }

    static int background(MainActivity a) {
        return ((ColorDrawable) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }
}
