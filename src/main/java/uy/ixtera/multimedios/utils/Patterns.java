package uy.ixtera.multimedios.utils;

import java.util.regex.Pattern;

public class Patterns {

    public static final Pattern EMAIL_ADDRESS = android.util.Patterns.EMAIL_ADDRESS;

    /**
     * Plates of the countries served, with or without a blank or dash between letters and digits:
     * Uruguay "SAB 1234" / "S 123456", Brazil "ABC1234" / Mercosur "ABC1D23", Argentina "AB 123 CD".
     */
    public static final Pattern PLATE = Pattern.compile(
            "[A-Z]{1,3}[ -]?[0-9]{3,6}|[A-Z]{3}[ -]?[0-9][A-Z][0-9]{2}|[A-Z]{2}[ -]?[0-9]{3}[ -]?[A-Z]{2}",
            Pattern.CASE_INSENSITIVE);
}
