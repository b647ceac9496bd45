package se.zalrodex.helper;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from the resource se/zalrodex/helper/language[_code].properties. English (the file
 * without a code) is the default and the fallback for missing languages and keys.
 */
public class Language {

    private static final String BUNDLE = "se.zalrodex.helper.language";
    private ResourceBundle texts;

    public Language() {
        setLanguage("en");
    }

    /** Selects the language by its code, e.g. "en"; null or empty keeps English. */
    public void setLanguage(String code) {
        Locale locale = code == null || code.isBlank() ? Locale.ENGLISH : Locale.forLanguageTag(code.trim().replace('_', '-'));
        texts = ResourceBundle.getBundle(BUNDLE, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /** The text for key (e.g. "$Message_subject"), or the key itself when there is none. */
    public String Return_Lang(String key) {
        try {
            return texts.getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }
}
