/*
 * Click handler that validates a pasted token, stores it and clears the cached subscriber snapshot
 * before triggering a refresh.
 */
package fr.zenlerex.widget.orbis;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class TokenSaveListener implements View.OnClickListener {
    final MainActivity activity;
    final EditText tokenField;
    final boolean french;

    TokenSaveListener(MainActivity activity, EditText tokenField, boolean french) {
        this.activity = activity;
        this.tokenField = tokenField;
        this.french = french;
    }

    public void onClick(View view) {
        String tk = tokenField.getText().toString().trim();
        // An empty value is accepted and clears the token; a non-empty one must be w1. followed by
        // two dot-separated runs of letters, digits, _ or -.
        if (tk.length() > 0 && !tk.matches("^w1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) {
            Toast.makeText(activity, french ? "Jeton invalide" : "Неверный токен", Toast.LENGTH_LONG).show();
            return;
        }
        // Removing json_subscriber makes subscriber widgets draw the loading state instead of data
        // fetched with the previous token.
        BaseWidget.prefs(activity).edit().putString("token", tk).remove("json_subscriber").apply();
        BaseWidget.refresh(activity.getApplicationContext(), SubscriberWidget.class, "subscriber", null);
        Toast.makeText(activity, french ? "Enregistré" : "Сохранено", Toast.LENGTH_SHORT).show();
    }
}
