/*
 * Records which controller formation a member block belongs to, and stores that link in an NBT tag
 * under four keys. Loading from a tag goes through the same constructor checks.
 */
package zone.moddev.mc.lib.machine.multiblock;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Link from a member block to its controller's formation, identified by dimension,
 * controller position, formation id and member key.
 */
public record MemberLink(
    ResourceLocation dimension, BlockPos controller, UUID formation, String member) {
  public MemberLink {
    Objects.requireNonNull(dimension);
    Objects.requireNonNull(formation);
    // Calling `immutable()` also throws if `controller` is null.
    controller = controller.immutable();
    // The member key must be non-blank and at most 128 characters.
    if (member.isBlank() || member.length() > 128) {
      throw new IllegalArgumentException("Invalid member key");
    }
  }

  public CompoundTag save() {
    var tag = new CompoundTag();
    tag.putString("dimension", dimension.toString());
    tag.putLong("controller", controller.asLong());
    tag.putUUID("formation", formation);
    tag.putString("member", member);
    return tag;
  }

  public static MemberLink load(CompoundTag tag) {
    // A blank or overlong member string in the tag fails the constructor check with
    // IllegalArgumentException.
    return new MemberLink(
        ResourceLocation.parse(tag.getString("dimension")),
        BlockPos.of(tag.getLong("controller")),
        tag.getUUID("formation"),
        tag.getString("member"));
  }
}
