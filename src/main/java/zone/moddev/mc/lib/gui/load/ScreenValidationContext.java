package zone.moddev.mc.lib.gui.load;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.model.Screen;

/// Screen-scoped validation facts for semantics that a standalone element cannot decide.
public final class ScreenValidationContext {

    private final Screen screen;

    /**
     * Record equality compares domain and key, so the same key under different domains does not
     * clash.
     */
    private record Claim(ResourceLocation domain, Object key) {}

    /**
     * Claims last for one context, that is one validation pass over one screen.
     */
    private final Set<Claim> claims = new HashSet<>();

    /// Creates a context for one screen model.
    public ScreenValidationContext(Screen screen) {
        this.screen = Objects.requireNonNull(screen);
    }

    /// Returns the screen being validated.
    public Screen screen() {
        return screen;
    }

    /// Reserves a namespaced key, rejecting only a same-domain duplicate.
    ///
    /// @throws IllegalArgumentException when the key was already reserved
    public void unique(ResourceLocation domain, Object key, String duplicateMessage) {
        // A null domain or key fails before any claim is recorded.
        if (!claims.add(new Claim(Objects.requireNonNull(domain), Objects.requireNonNull(key))))
            throw new IllegalArgumentException(duplicateMessage);
    }
}
