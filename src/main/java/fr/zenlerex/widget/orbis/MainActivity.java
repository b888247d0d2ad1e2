/*
 * Builds a scrolling info screen in code, coloured for light or dark night mode, with a title,
 * instructions for adding the widget, two buttons that open web pages and a token field with its
 * save button. Text follows the same fr/ru choice as the widgets. Each time the screen resumes, it
 * triggers a background refresh of the plain widget so that placed instances redraw.
 */
package fr.zenlerex.widget.orbis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        final boolean fr = "fr".equals(BaseWidget.lang());
        // Masking uiMode isolates the night bits; only an explicit night-yes picks the dark
        // palette.
        int ui = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = ui == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        int bg   = Color.parseColor(dark ? "#1c1814" : "#f6f1ea");
        int text = Color.parseColor(dark ? "#f0e7dc" : "#231c15");
        int muted= Color.parseColor(dark ? "#b3a493" : "#6a5d50");

        // 20 dp converted to pixels, used as the column padding, with half of it used as the
        // spacing around the instructions.
        int pad = (int)(20 * getResources().getDisplayMetrics().density);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(bg);
        scroll.setFitsSystemWindows(true); // отступы под системные панели
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        scroll.addView(col);

        TextView hi = new TextView(this);
        hi.setText(Cfg.NAME + (fr ? " — widget" : " — виджет"));
        hi.setTextSize(24); hi.setTextColor(text);
        col.addView(hi);

        TextView step = new TextView(this);
        step.setTextColor(muted); step.setTextSize(15);
        step.setPadding(0, pad / 2, 0, pad / 2);
        step.setText(fr
            ? "Appui long sur l'écran d'accueil → Widgets → " + Cfg.NAME + ". Deux widgets : « " + getString(R.string.widget_free) + " »."
            : "Долгое нажатие на главном экране → Виджеты → " + Cfg.NAME + ". Виджеты: «" + getString(R.string.widget_free) + "».");
        col.addView(step);

        addLink(col, fr ? "Ouvrir " + Cfg.NAME : "Открыть " + Cfg.NAME, Cfg.URL);
        addLink(col, fr ? "Aide et iPhone" : "Помощь и iPhone", Cfg.HUB + Cfg.APP + "/");

        // The subscriber widget's token: pasted here, checked and stored by TokenSaveListener.
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(fr ? "Jeton w1.…" : "Токен w1.…");
        field.setTextColor(text); field.setHintTextColor(muted);
        col.addView(field);
        Button save = new Button(this);
        save.setText(fr ? "Enregistrer le jeton" : "Сохранить токен"); save.setAllCaps(false);
        save.setOnClickListener(new TokenSaveListener(this, field, fr));
        col.addView(save);

        setContentView(scroll);
    }

    void addLink(LinearLayout col, String label, final String url) {
        Button bt = new Button(this);
        bt.setText(label); bt.setAllCaps(false);
        col.addView(bt);
        // Each button fires a plain VIEW intent; it starts from an activity, so no new-task flag
        // is needed.
        bt.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } });
    }

    @Override protected void onResume() {
        super.onResume();
        // Passes null as the pending result because no broadcast is in progress; the refresh runs
        // on its own thread and redraws FreeWidget instances.
        BaseWidget.refresh(getApplicationContext(), FreeWidget.class, "", null);
    }
}
