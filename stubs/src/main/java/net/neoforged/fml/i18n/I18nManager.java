// Stand-in for NeoForge FML's I18nManager: the loader's own translations, of which this stand-in has none.
package net.neoforged.fml.i18n;

import java.util.Map;

public class I18nManager {
    public static Map<String, String> loadTranslations(String language) {
        return Map.of();
    }
}
