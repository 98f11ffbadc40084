/*
 * Maps menu slots to integer targets and back, so the player inventory and the open drawer page
 * share one number space. Player slots 0 to 35 become targets 4096 to 4131, while drawer targets
 * are the drawer's own slot indices, checked against the State read from the supplier on each
 * call.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

/** Maps drawer slots and player inventory slots to target indices. */
public final class ContainerTargets {
    /**
     * TARGET_LIMIT is 4096 plus PLAYER_SLOTS, one past the highest player target.
     */
    public static final int PLAYER_SLOTS=36, HOTBAR_SLOTS=9, MAX_TARGETS=90, TARGET_LIMIT=4132;
    private final Player owner; private final MenuSlots nativeSlots; private final Supplier<ContainerDrawerNetwork.State>state; private final IItemHandler playerItems;
    ContainerTargets(Player owner,MenuSlots nativeSlots,Supplier<ContainerDrawerNetwork.State>state){this.owner=owner;this.nativeSlots=nativeSlots;this.state=state;playerItems=new InvWrapper(owner.getInventory());}
    // player inventory slots are addressed from 4096 upward
    public int playerTarget(Slot hit){if(hit==null||!hit.isActive())return -1;MenuSlots.Entry entry=nativeSlots.entry(hit.index);return entry!=null&&entry.slot()==hit&&hit.container==owner.getInventory()&&playerIndexValid(hit.getContainerSlot())?4096+hit.getContainerSlot():-1;}
    public static boolean playerIndexValid(int index){return index>=0&&index<PLAYER_SLOTS;}
    /**
     * Target 4100 gives index 4; anything outside 4096 to 4131, drawer targets included, gives -1.
     */
    public int playerIndex(int target){int index=target-4096;return playerIndexValid(index)?index:-1;}
    public int maxTargets(){return MAX_TARGETS;}
    public boolean contains(int target){ContainerDrawerNetwork.State page=state.get();return playerIndex(target)>=0||page.open()&&target>=page.offset()&&target<page.offset()+page.contents().size();}
    public ItemStack contents(int target){if(!contains(target))return ItemStack.EMPTY;int player=playerIndex(target);ContainerDrawerNetwork.State page=state.get();return(player>=0?owner.getInventory().getItem(player):page.contents().get(target-page.offset())).copy();}
    /**
     * Drawer targets keep their raw index in the source handler and are bounded by both the page
     * size and the handler's slot count; null means there is nothing to act on.
     */
    record Resolved(IItemHandler items,int index){} Resolved resolve(int target,EquippedContainers.Source source){int player=playerIndex(target);if(player>=0)return new Resolved(playerItems,player);ContainerDrawerNetwork.State page=state.get();return page.open()&&target>=page.offset()&&target<Math.min(page.offset()+page.pageSize(),source.items().getSlots())?new Resolved(source.items(),target):null;}
}
