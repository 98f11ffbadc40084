/*
 * Turns screen text models into components and forwards number, ratio and markup formatting to the
 * model helpers. When a key has no translation, resolve logs a warning once per source and key,
 * and still returns the component.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.gui.model.DisplayValues;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.TextMarkup;

public final class ScreenText {
    /**
     * Holds the "source:key" pairs already warned about. It is static, so the set is shared by
     * every screen for the life of the process.
     */
    private static final Set<String> MISSING = new HashSet<>();

    private ScreenText() {
    }

    public static Component resolve(Text text, String source) {
        // Set.add returns false for a pair it already holds, so a warning is logged only the first
        // time.
        if (!Language.getInstance().has(text.key()) && MISSING.add(source + ":" + text.key()))
            MMDLib.LOGGER.warn("Missing screen translation {} in {}", text.key(), source);
        return component(text);
    }

    public static Component component(Text text) {
        // With a fallback, the component shows that text when the key is untranslated; without
        // one, the plain translatable component is used.
        return text.fallback().map(f -> Component.translatableWithFallback(text.key(), f)).orElseGet(() -> Component.translatable(text.key()));
    }

    public static String number(Object value, boolean full) {
        return DisplayValues.number(value, full);
    }

    public static double ratio(Object value, Object max) {
        return DisplayValues.ratio(value, max);
    }

    public static Component markup(String text) {
        return TextMarkup.markup(text);
    }

}
