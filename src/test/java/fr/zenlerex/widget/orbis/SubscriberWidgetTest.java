package fr.zenlerex.widget.orbis;

import static fr.zenlerex.widget.orbis.Host.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriberWidgetTest {
    static { FakeApi.answer(200, ""); }

    static String sub(String state, String title) {
        return "{\"ok\":true,\"mode\":\"subscriber\",\"url\":\"https://a.example/\",\"label\":\"Pro\",\"tip\":\"Astuce\","
                + "\"tipLabel\":\"Conseil\",\"cta\":\"Mon compte\",\"sub\":{\"title\":\"" + title + "\",\"line\":\"Plan Pro\","
                + "\"state\":\"" + state + "\",\"actionUrl\":\"https://a.example/account\"}}";
    }

    static int titleColor(View v) { return ((TextView) v.findViewById(R.id.title)).getCurrentTextColor(); }

    @Test
    public void savingATokenChecksItStoresItAndRefetches() throws Exception {
        FakeApi.answer(200, sub("active", "Abonné"));
        place(SubscriberWidget.class);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ViewGroup col = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        EditText field = (EditText) col.getChildAt(4);
        View save = col.getChildAt(5);
        SharedPreferences prefs = BaseWidget.prefs(app());

        field.setText("w1.bad");
        settle(save::performClick);
        assertEquals("Неверный токен", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("token"));

        field.setText(" w1.abc.DEF_9 ");
        settle(save::performClick);
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        assertEquals("w1.abc.DEF_9", prefs.getString("token", null));
        assertEquals("/api/widget/orbis?lang=ru&t=w1.abc.DEF_9", FakeApi.lastQuery);

        FakeApi.answer(503, "");
        field.setText("");
        settle(save::performClick);
        assertEquals("", prefs.getString("token", null));
        assertFalse(prefs.contains("json_subscriber"));
    }

    @Test @Config(qualifiers = "fr")
    public void withoutATokenTheWidgetAsksForOne() throws Exception {
        FakeApi.answer(200, sub("no-token", "Pas de jeton"));
        int id = place(SubscriberWidget.class);
        assertEquals("/api/widget/orbis?lang=fr&v=subscriber", FakeApi.lastQuery);
        View wide = view(id, true);
        assertEquals("→ Coller le jeton", text(wide, R.id.cta));
        assertEquals(MainActivity.class.getName(), target(wide, R.id.root));
        assertEquals(MainActivity.class.getName(), target(wide, R.id.cta));
        assertEquals("Plan Pro\nConseil: Astuce", text(wide, R.id.line));
    }

    @Test
    public void tokenStateDecidesColourAndTap() throws Exception {
        BaseWidget.prefs(app()).edit().putString("token", "w1.a.b").apply();
        FakeApi.answer(200, sub("active", "Pro jusqu'au 1 mai"));
        int id = place(SubscriberWidget.class);
        assertTrue(FakeApi.lastQuery.endsWith("&t=w1.a.b"));
        View small = view(id, false);
        assertEquals("Pro jusqu'au 1 mai", text(small, R.id.title));
        assertEquals("Plan Pro", text(small, R.id.line));
        assertEquals(app().getColor(R.color.w_acc), titleColor(small));
        assertEquals("https://a.example/account", target(small, R.id.root));
        assertEquals("→ Mon compte", text(view(id, true), R.id.cta));

        FakeApi.answer(200, sub("invalid", "Jeton inconnu"));
        settle(() -> new SubscriberWidget().onUpdate(app(), mgr(), new int[] {id}));
        small = view(id, false);
        assertEquals(app().getColor(R.color.w_text), titleColor(small));
        assertEquals(MainActivity.class.getName(), target(small, R.id.root));
    }

    @Test
    public void clientModeShowsTheOrderAndOpensTheAccount() throws Exception {
        String client = "{\"ok\":true,\"mode\":\"client\",\"tip\":\"Astuce\",\"client\":{\"current\":\"%s\","
                + "\"nextClosed\":{\"text\":\"Prochaine commande : mardi\"},\"accountUrl\":\"https://a.example/orders\"}}";
        BaseWidget.prefs(app()).edit().putString("token", "w1.client.x").apply();
        FakeApi.answer(200, String.format(client, "Commande 12 en route"));
        int id = place(SubscriberWidget.class);
        View small = view(id, false);
        assertEquals("Commande 12 en route", text(small, R.id.title));
        assertEquals("Prochaine commande : mardi", text(small, R.id.line));
        assertEquals("https://a.example/orders", target(small, R.id.root));

        for (String none : new String[] {"", "null"}) {
            FakeApi.answer(200, String.format(client, none));
            settle(() -> new SubscriberWidget().onUpdate(app(), mgr(), new int[] {id}));
            assertEquals("Astuce", text(view(id, false), R.id.title));
        }
    }
}
