// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer;

/** A named piece of render state with its setup and clear actions. */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
