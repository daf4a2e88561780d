package ai.daltenor.studio.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the phone's screen: a small activity of ordinary views, built in code. A tap on
 * the button and a long press change the title, Apri opens a dialog with a field, the list
 * scrolls.
 */
public class StandInScreen extends Activity {
    /** The screen on display, for the stand-ins that need it (capture). */
    public static volatile StandInScreen current;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Prova");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Pronto");
        EditText name = new EditText(this);
        name.setHint("Nome");
        EditText password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button send = new Button(this);
        send.setText("Invia");
        send.setOnClickListener(v -> title.setText("Inviato: " + name.getText()));
        send.setOnLongClickListener(v -> {
            title.setText("Pressione lunga");
            return true;
        });
        Button open = new Button(this);
        open.setText("Apri");
        open.setOnClickListener(v -> {
            EditText note = new EditText(this);
            note.setHint("Nota");
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Aperto").setView(note)
                .setPositiveButton("OK", null).setOnDismissListener(d -> StandInKeyboard.update()).show();
            View decor = dialog.getWindow().getDecorView();
            decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> StandInKeyboard.update());
            // Once the dialog is on screen it has the focus.
            decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    StandInKeyboard.update();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        });
        ListView list = new ListView(this);
        String[] items = new String[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Elemento " + (i + 1);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        layout.addView(title);
        layout.addView(name);
        layout.addView(password);
        layout.addView(send);
        layout.addView(open);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        // The phone's keyboard follows the focus.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> StandInKeyboard.update());
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }
}
