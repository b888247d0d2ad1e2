/*
 * Home-screen widget base that fetches one JSON snapshot per variant from the widget API, caches
 * it in private preferences and draws it into RemoteViews. An update first redraws from the cached
 * snapshot. A background thread then fetches, stores the body under json_<variant> when its ok
 * flag is true, and redraws every instance of the subclass. Rendering reads only the cache,
 * choosing small or wide layouts, and build fills in text, colours and tap targets according to
 * the snapshot's mode, giving each tap target its own request code.
 */
package fr.zenlerex.widget.orbis;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Данные приходят с одного API (/api/widget/{app}).
 *  Тексты/ссылки/режим решает бэкенд; здесь только рисуем. */
public abstract class BaseWidget extends AppWidgetProvider {

    /**
     * Subclasses return the value that shapes the query in apiUrl and names the preference keys
     * json_<variant> and at_<variant>.
     */
    abstract String variant(); // "" | "subscriber" | "client"

    /**
     * Any language starting with fr gives "fr"; every other language, English included, falls back
     * to "ru".
     */
    static String lang() {
        return Locale.getDefault().getLanguage().startsWith("fr") ? "fr" : "ru";
    }

    /**
     * One private store shared by all variants: the token, plus a snapshot and a fetch time per
     * variant.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("widget_store", Context.MODE_PRIVATE);
    }

    /* ---------- точки входа ---------- */

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        // Draws at once from whatever is cached, so the widget shows something before the network
        // answers.
        renderAll(c, getClass(), variant());
        // goAsync keeps the broadcast alive past onUpdate; refresh must call finish on it once it
        // is done.
        refresh(c.getApplicationContext(), getClass(), variant(), goAsync());
    }

    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle o) {
        // Redraws from the cache only, with no fetch, so a resize picks the layout that fits the
        // new size.
        render(c, mgr, id, variant());
    }

    /** Query объединённого API (token → t=, без токена → v=subscriber; client → v=client; иначе free). */
    static String apiUrl(Context c, String variant) throws Exception {
        // For variant "" under a French locale this yields <Cfg.HUB>api/widget/orbis?lang=fr with
        // no further parameters.
        String q = Cfg.HUB + "api/widget/" + Cfg.APP + "?lang=" + lang();
        if ("subscriber".equals(variant)) {
            String t = prefs(c).getString("token", "");
            // A stored token is URL-encoded into t=; an empty or never-saved token (default "")
            // sends v=subscriber instead.
            q += t.length() > 0 ? "&t=" + URLEncoder.encode(t, "UTF-8") : "&v=subscriber";
        } else if ("client".equals(variant)) {
            q += "&v=client";
        }
        return q;
    }

    /** Асинхронное обновление: сохранить свежий снимок и перерисовать ВСЕ виджеты. */
    static void refresh(final Context c, final Class<?> cls, final String variant, final BroadcastReceiver.PendingResult pr) {
        // Runs off the main thread because fetch does blocking network I/O.
        new Thread(new Runnable() { public void run() {
            try {
                String body = fetch(apiUrl(c, variant));
                // Only a body whose ok field is true replaces the cached snapshot; a failed or
                // malformed response leaves the previous snapshot in place.
                if (new JSONObject(body).optBoolean("ok")) {
                    prefs(c).edit().putString("json_" + variant, body)
                            .putLong("at_" + variant, System.currentTimeMillis()).apply();
                }
            } catch (Throwable ignored) {}
            // Redraws even when the fetch failed, so instances still show the last good snapshot
            // or the loading state.
            try { renderAll(c, cls, variant); } catch (Throwable ignored) {}
            // Null when called from the activity, which has no pending broadcast to finish.
            if (pr != null) pr.finish();
        }}).start();
    }

    /**
     * Returns the response body as UTF-8 text and throws on any status other than 200, so refresh
     * skips caching.
     */
    static String fetch(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 8 seconds, so a stalled server cannot hold the
        // refresh thread and broadcast open for long.
        con.setConnectTimeout(8000); con.setReadTimeout(8000);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", "HubWidget-Android/1.0 (" + Cfg.APP + ")");
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            // Reading stops once more than 262144 bytes are buffered, so the returned text can be
            // cut at that point instead of growing without bound.
            while ((n = in.read(b)) > 0) { out.write(b, 0, n); if (out.size() > 262144) break; }
            return out.toString("UTF-8");
        } finally { con.disconnect(); }
    }

    /* ---------- рендер ---------- */

    static void renderAll(Context c, Class<?> cls, String variant) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // Covers every placed instance of this provider class, all drawn with the same variant.
        for (int id : mgr.getAppWidgetIds(new ComponentName(c, cls))) render(c, mgr, id, variant);
    }

    /**
     * On Android 12+ both layouts are built and the host picks one by size; older versions pick
     * one from the reported minimum width.
     */
    static void render(Context c, AppWidgetManager mgr, int id, String variant) {
        JSONObject st = null;
        try {
            String raw = prefs(c).getString("json_" + variant, null);
            // A missing or unparsable snapshot leaves st null, which build draws as the loading
            // state.
            if (raw != null) st = new JSONObject(raw);
        } catch (Throwable ignored) {}

        RemoteViews views;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+: несколько лейаутов по размеру.
            Map<SizeF, RemoteViews> map = new HashMap<>();
            // Each mapped layout is built with its own small flag, so the small and wide entries
            // get different request codes for the same widget.
            map.put(new SizeF(110f, 110f), build(c, R.layout.widget_small, st, variant, id, true));
            map.put(new SizeF(220f, 100f), build(c, R.layout.widget_wide, st, variant, id, false));
            views = new RemoteViews(map);
        } else {
            // До Android 12: один лейаут по минимальной ширине.
            Bundle opt = mgr.getAppWidgetOptions(id);
            // Without options the width defaults to 250, which selects the wide layout; a minimum
            // width of 180 dp would select widget_small with small=true.
            int minW = opt != null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
            views = build(c, minW < 200 ? R.layout.widget_small : R.layout.widget_wide, st, variant, id, minW < 200);
        }
        mgr.updateAppWidget(id, views);
    }

    /** requestCode обязан быть РАЗНЫМ для каждого виджета и каждой кнопки — иначе все
     *  тапы уходят одному и тому же (FLAG_UPDATE_CURRENT перезаписывает общий PendingIntent). */
    static PendingIntent open(Context c, String url, int rc) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Mutability must be stated explicitly on Android 12 and later; immutable is enough
        // because nothing fills in this intent later.
        return PendingIntent.getActivity(c, rc, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent settings(Context c, int rc) {
        // Opens MainActivity instead of a web page; it is used when the subscriber state is
        // no-token or invalid.
        Intent i = new Intent(c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, rc, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fills one layout from the snapshot; small layouts skip the badge and call-to-action views,
     * and every branch sets the root tap target.
     */
    static RemoteViews build(Context c, int layout, JSONObject st, String variant, int widgetId, boolean small) {
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);
        boolean fr = "fr".equals(lang());
        // For widget 7 this gives 71 for the small layout and 72 for the wide one; the wide CTA
        // later adds 5 to get 77, so each widget stays within its own block of ten.
        int rc = widgetId * 10 + (small ? 1 : 2); // уникальный requestCode на виджет+лейаут

        v.setTextViewText(R.id.name, Cfg.NAME);

        // No cached snapshot yet: show a loading title and open the main URL on tap.
        if (st == null) {
            v.setTextViewText(R.id.title, fr ? "Chargement…" : "Загрузка…");
            v.setViewVisibility(R.id.line, android.view.View.GONE);
            v.setOnClickPendingIntent(R.id.root, open(c, Cfg.URL, rc));
            // The wide layout's badge and cta views are hidden, since there is no content for them
            // yet.
            if (!small) {
                v.setViewVisibility(R.id.badge, android.view.View.GONE);
                v.setViewVisibility(R.id.cta, android.view.View.GONE);
            }
            return v;
        }

        String mode = st.optString("mode");
        // optString falls back to Cfg.URL only when the key is absent, and ctaUrl in turn falls
        // back to this url.
        String url  = st.optString("url", Cfg.URL);
        String title, line, cta, ctaUrl;

        if (!small) {
            v.setTextViewText(R.id.badge, st.optString("label"));
            v.setViewVisibility(R.id.badge, android.view.View.VISIBLE);
        }

        JSONObject sub = st.optJSONObject("sub");
        JSONObject cl  = st.optJSONObject("client");
        cta = st.optString("cta");
        ctaUrl = st.optString("ctaUrl", url);

        // Subscriber data is used only when mode is subscriber and a sub object exists; otherwise
        // the free branch below draws the body.
        if ("subscriber".equals(mode) && sub != null) {
            title = sub.optString("title");
            line  = sub.optString("line");
            if (!small) {
                String tl = st.optString("tipLabel"), tip = st.optString("tip");
                // The wide layout appends the tip: a line "A" with label "Tip" and tip "B" becomes
                // "A\nTip: B", and an empty line shows just "B".
                line = line.length() > 0 ? line + "\n" + tl + ": " + tip : tip;
            }
            String state = sub.optString("state");
            // Without a usable token the whole widget opens the app, and the CTA text is set
            // locally in place of the server's.
            if ("no-token".equals(state) || "invalid".equals(state)) {
                v.setOnClickPendingIntent(R.id.root, settings(c, rc));
                cta = fr ? "Coller le jeton" : "Вставить токен";
            } else {
                v.setOnClickPendingIntent(R.id.root, open(c, sub.optString("actionUrl", url), rc));
            }
            // Only the active state uses the accent colour for the title.
            v.setTextColor(R.id.title, c.getResources().getColor(
                    "active".equals(state) ? R.color.w_acc : R.color.w_text));
        } else if ("client".equals(mode) && cl != null) {
            String cur = cl.optString("current", "");
            // An empty current value, or the literal text "null", falls back to the general tip.
            title = (cur.length() == 0 || "null".equals(cur)) ? st.optString("tip") : cur;
            JSONObject nx = cl.optJSONObject("nextClosed");
            line = nx != null ? nx.optString("text") : "";
            v.setOnClickPendingIntent(R.id.root, open(c, cl.optString("accountUrl", url), rc));
            v.setTextColor(R.id.title, c.getResources().getColor(R.color.w_text));
        } else {
            title = st.optString("tip");
            line  = st.optString("upgrade", "");
            // The upgrade line is kept only on the wide layout, and is dropped when it is empty or
            // the literal text "null".
            if (small || line.length() <= 0 || "null".equals(line)) line = "";
            v.setOnClickPendingIntent(R.id.root, open(c, url, rc));
            v.setTextColor(R.id.title, c.getResources().getColor(R.color.w_text));
        }

        v.setTextViewText(R.id.title, title);
        v.setTextViewText(R.id.line, line);
        // An empty line is hidden rather than shown blank.
        v.setViewVisibility(R.id.line, line.length() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);

        if (!small) {
            v.setTextViewText(R.id.cta, "→ " + cta);
            v.setViewVisibility(R.id.cta, android.view.View.VISIBLE);
            // Unlike the branch above, subscriber mode with no sub object also sends the CTA to
            // settings, even though the free branch drew the body.
            if ("subscriber".equals(mode) && (sub == null || "no-token".equals(sub.optString("state"))
                    || "invalid".equals(sub.optString("state")))) {
                // Offset 5 keeps the CTA's request code apart from the root's, so the two targets
                // never share one PendingIntent.
                rc += 5;
                v.setOnClickPendingIntent(R.id.cta, settings(c, rc));
            } else {
                rc += 5;
                v.setOnClickPendingIntent(R.id.cta, open(c, ctaUrl, rc));
            }
        }
        return v;
    }
}
