/*
 * Shows a single-line text prompt and reports the outcome as a posted event. show fills the
 * fields, schedules run on the activity's UI thread and returns the dialog as a Layer at once; run
 * builds the AlertDialog, and onClick posts the entered text or a cancel result. Input is limited
 * to letters, digits, space and a few punctuation marks, with an optional length cap.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import net.brinevio.radiant.lite.PostedEvent;

public final class TextInputDialog extends Layer implements DialogInterface.OnClickListener, Runnable {
    private static AllowedCharsFilter filter;

    private EditText editText;
    private int maxLength;
    private String message;
    private String defaultText;
    private String title;

    public static Layer show(String title, String message, String defaultText, int maxLength) {
        TextInputDialog d = new TextInputDialog();
        d.title = title;
        d.message = message;
        d.defaultText = defaultText;
        d.maxLength = maxLength;
        // The dialog is built later on the UI thread, so the caller gets the layer before anything
        // appears.
        Platform.activity.runOnUiThread(d);
        return d;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder;
        InputFilter lengthFilter;
        InputFilter[] filters;
        if (filter == null) {
            // One filter instance is shared by every dialog, since it keeps no state.
            filter = new AllowedCharsFilter();
        }

        builder = new AlertDialog.Builder(Platform.activity);
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }

        editText = new EditText(Platform.activity);
        editText.setSingleLine(true);
        editText.setSelectAllOnFocus(true);

        // A maxLength of 0 or less means no length limit.
        if (maxLength > 0) {
            lengthFilter = new InputFilter.LengthFilter(maxLength);
            filters = new InputFilter[2];
            filters[1] = lengthFilter;
        } else {
            filters = new InputFilter[1];
        }
        // The character filter always comes first, and the length filter second when present.
        filters[0] = filter;
        editText.setFilters(filters);
        if (defaultText != null) {
            editText.setText(defaultText);
        }

        builder.setView(editText);
        builder.setPositiveButton(LocaleStrings.localize("OK"), this);
        builder.setNegativeButton(LocaleStrings.localize("CANCEL"), this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int result = 0;
        String text = null;
        // OK posts the text with result 0, and cancel posts null with result 1.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            text = editText.getText().toString();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            result = 1;
        }

        PostedEvent.post(this, result, text);
    }

    public static boolean isAllowedChar(char ch) {
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch >= 'A' && ch <= 'Z') return true;
        if (ch >= '0' && ch <= '9') return true;
        // Any other character, such as an accented letter, is rejected.
        return " .,*+-".indexOf(ch) != -1;
    }
}
