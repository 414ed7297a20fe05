package uy.ixtera.multimedios.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows a card number in groups of four digits: "4509 9535 6623 3704".
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    private static final char SPACE = ' ';

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // drop blanks that are out of place, then add the missing ones
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == SPACE && (i + 1) % 5 != 0) {
                s.delete(i, i + 1);
                i--;
            }
        }
        for (int i = 4; i < s.length(); i += 5) {
            if (s.charAt(i) != SPACE) {
                s.insert(i, String.valueOf(SPACE));
            }
        }
    }
}
