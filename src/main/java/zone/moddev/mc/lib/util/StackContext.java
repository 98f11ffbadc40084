package zone.moddev.mc.lib.util;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** An immutable stack description: an item (absent for "the item itself"), an optional tag and a count. */
public final class StackContext {
    @Nullable public final ResourceLocation item;
    @Nullable public final CompoundTag tag;
    public final int count;

    public StackContext(@Nullable ResourceLocation item) {
        this(item, null, 1);
    }

    private StackContext(@Nullable ResourceLocation item, @Nullable CompoundTag tag, int count) {
        this.item = item;
        this.tag = tag;
        this.count = count;
    }

    public StackContext withCount(int count) {
        return new StackContext(item, tag, count);
    }

    public StackContext withTag(CompoundTag tag) {
        return new StackContext(item, tag.copy(), count);
    }
}
