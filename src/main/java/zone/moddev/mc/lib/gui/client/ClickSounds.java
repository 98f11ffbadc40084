/*
 * Plays an element's configured click sound, if it has one, as a UI sound at pitch 1 through the
 * client sound manager; elements without one stay silent.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.gui.model.Element;

final class ClickSounds {
    private ClickSounds() {
    }

    static void play(final Element element) {
        element.common().clicks().sound().ifPresent(id -> Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundDefinition.event(id), 1F)));
    }
}
