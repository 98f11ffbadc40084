// Stand-in for Minecraft's net.minecraft.locale.Language: only the members MMDLib calls, written from its callers.
package net.minecraft.locale;

import java.util.Map;

/** The current translation table; the host injects one loaded from the language files. */
public abstract class Language {
    private static volatile Language instance = new Language() {
        private final Map<String, String> table = Map.of();

        @Override public String getOrDefault(String key, String defaultValue) { return table.getOrDefault(key, defaultValue); }
        @Override public boolean has(String key) { return table.containsKey(key); }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
