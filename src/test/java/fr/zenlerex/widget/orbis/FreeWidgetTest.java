package fr.zenlerex.widget.orbis;

import static fr.zenlerex.widget.orbis.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FreeWidgetTest {
    static final String FREE = "{\"ok\":true,\"mode\":\"free\",\"url\":\"https://a.example/tip\",\"label\":\"Gratuit\","
            + "\"tip\":\"Salez l'eau\",\"upgrade\":\"Passez à Pro\",\"cta\":\"Voir\",\"ctaUrl\":\"https://a.example/pro\"}";

    static { FakeApi.answer(200, ""); }

    @Test @Config(qualifiers = "fr")
    public void updateDrawsLoadingThenTheFreeSnapshot() throws Exception {
        FakeApi.answer(500, "");
        int id = place(FreeWidget.class);
        View small = view(id, false);
        assertEquals("Chargement…", text(small, R.id.title));
        assertNull(text(small, R.id.line));
        assertEquals(Cfg.URL, target(small, R.id.root));
        assertEquals("/api/widget/orbis?lang=fr", FakeApi.lastQuery);

        FakeApi.answer(200, FREE);
        settle(() -> new FreeWidget().onUpdate(app(), mgr(), new int[] {id}));
        small = view(id, false);
        View wide = view(id, true);
        assertEquals("Orbis", text(small, R.id.name));
        assertEquals("Salez l'eau", text(small, R.id.title));
        assertNull(text(small, R.id.line));
        assertNull(small.findViewById(R.id.badge));
        assertEquals("Passez à Pro", text(wide, R.id.line));
        assertEquals("Gratuit", text(wide, R.id.badge));
        assertEquals("→ Voir", text(wide, R.id.cta));
        assertEquals("https://a.example/tip", target(wide, R.id.root));
        assertEquals("https://a.example/pro", target(wide, R.id.cta));
        assertEquals(id * 10 + 1, shadowOf(tap(small, R.id.root)).getRequestCode());
        assertEquals(id * 10 + 2, shadowOf(tap(wide, R.id.root)).getRequestCode());
        assertEquals(id * 10 + 7, shadowOf(tap(wide, R.id.cta)).getRequestCode());
    }

    @Test
    public void resizeRedrawsFromTheCacheWithoutFetching() throws Exception {
        FakeApi.answer(200, FREE);
        int id = place(FreeWidget.class);
        FakeApi.answer(200, FREE.replace("Salez", "Poivrez"));
        int requests = FakeApi.requests;
        resize(id, 180);
        assertEquals(requests, FakeApi.requests);
        assertEquals("Salez l'eau", text(view(id, true), R.id.title));

        // Before Android 12 one layout is chosen by the minimum width.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            resize(id, 180);
            assertNull(view(id, true).findViewById(R.id.badge));
            resize(id, 250);
            assertEquals("Gratuit", text(view(id, false), R.id.badge));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(requests, FakeApi.requests);
    }

    @Test
    public void failedFetchKeepsTheLastGoodSnapshot() throws Exception {
        FakeApi.answer(200, FREE);
        int id = place(FreeWidget.class);
        String good = BaseWidget.prefs(app()).getString("json_", null);
        String[][] failures = {{"503", FREE}, {"200", "{\"ok\":false,\"tip\":\"x\"}"}, {"-1", ""}};
        for (String[] f : failures) {
            FakeApi.answer(Integer.parseInt(f[0]), f[1]);
            settle(() -> new FreeWidget().onUpdate(app(), mgr(), new int[] {id}));
            assertEquals(f[0], good, BaseWidget.prefs(app()).getString("json_", null));
            assertEquals(f[0], "Salez l'eau", text(view(id, false), R.id.title));
        }
    }
}
