/*
 * Lets a machine take an item offered to it. accepts filters stacks, offerLimit caps how many are
 * offered at once (one by default), and receive returns an Exchange describing the outcome.
 */
package zone.moddev.mc.lib.machine.feature;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public interface ItemReceiver {
    boolean accepts(ItemStack item);

    default int offerLimit(ItemStack item) {
        return 1;
    }

    Exchange receive(ItemStack offered, UseOnContext context);

    record Exchange(boolean accepted, ItemStack remainder, boolean consumeInCreative) {
        public Exchange {
            // The stack is copied on construction and on every read, so later changes to either
            // copy leave the record unchanged.
            remainder = remainder.copy();
            // A rejection must hand back an empty remainder.
            if (!accepted && !remainder.isEmpty()) {
                throw new IllegalArgumentException("Rejected exchanges cannot return items");
            }
        }

        @Override
        public ItemStack remainder() {
            return remainder.copy();
        }

        public static Exchange reject() {
            return new Exchange(false, ItemStack.EMPTY, true);
        }

        public static Exchange accept(ItemStack remainder) {
            return new Exchange(true, remainder, true);
        }

        /**
         * Like accept, but with consumeInCreative false.
         */
        public static Exchange reusable(ItemStack remainder) {
            return new Exchange(true, remainder, false);
        }
    }
}
