/*
 * Rejects an edit outright when any inserted character fails TextInputDialog.isAllowedChar;
 * otherwise the edit is kept as typed.
 */
package mojo;

import android.text.InputFilter;
import android.text.Spanned;

public final class AllowedCharsFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int count = end - start;
        // Deletions insert nothing, so returning null keeps them unchanged.
        if (count == 0) return null;

        for (int i = 0; i < count; ++i) {
            if (!TextInputDialog.isAllowedChar(source.charAt(start + i))) return "";
        }

        return null;
    }
}
