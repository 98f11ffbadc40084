package zone.moddev.mc.lib.machine.multiblock;

/** A member block that holds its link to a multiblock controller. */
public interface LinkedMember {
  /**
   * Link currently stored by this member.
   */
  MemberLink memberLink();

  /**
   * Replaces the stored link.
   */
  void memberLink(MemberLink link);
}
