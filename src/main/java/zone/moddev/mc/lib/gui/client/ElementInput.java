/*
 * Routes mouse, keyboard and lifecycle events from a screen to one behaviour object per element,
 * and tracks which element is hovered, focused and capturing the pointer. update() copies each
 * element's visibility into a private shown map. Every dispatch path checks only that map, so
 * update() must run before any element can be hit, clicked, ticked or hovered. Hit testing prefers
 * an open overlay, then extra hit regions, then element bounds, and searches the list from its end
 * so later elements sit on top. removed() closes the object, and most events after that are
 * ignored.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;

/** Runtime interaction owner built from one fixed list of screen elements. */
public class ElementInput<E extends Element, B extends ElementBehavior> {
   /**
    * An immutable copy of the constructor list. Its order is the dispatch order going forward and
    * the hit priority in reverse, so the last element counts as topmost.
    */
   private final List<E> order;
   private final Map<E, B> instances = new IdentityHashMap<>();
   /**
    * The last visibility seen by update(). An element missing from the map counts as hidden, so
    * before the first update() nothing is hit, ticked or moved.
    */
   private final Map<E, Boolean> shown = new IdentityHashMap<>();
   private final Predicate<E> visible;
   private final Function<E, Rect> bounds;
   /**
    * A screen-level gate tested before element bounds. At a point that fails it, nothing is hit,
    * and clicks or scrolls there go unhandled.
    */
   private final BiPredicate<Double, Double> hitArea;
   private final BiPredicate<Double, Double> overlayHitArea;
   private final BiConsumer<E, Boolean> hoverListener;
   private E focused;
   private E captured;
   private E hovered;
   private double mouseX;
   private double mouseY;
   /**
    * False until hover() records a position, and false again after clearHover(). While it is
    * false, refreshHover() clears the hovered element instead of reusing a stale position.
    */
   private boolean pointerKnown;
   private int capturedButton = -1;
   /**
    * The button whose capture was cancelled before it was released. Later drags and the release of
    * that button are still reported as handled, and the release resets this to -1.
    */
   private int cancelledButton = -1;
   private boolean closed;

   public ElementInput(List<E> elements, Function<E, B> factory, Predicate<E> visible, Function<E, Rect> bounds) {
      // Accepts every point as inside the hit area and ignores hover changes.
      this(elements, factory, visible, bounds, (x, y) -> true, (element, entered) -> {});
   }

   public ElementInput(
      List<E> elements,
      Function<E, B> factory,
      Predicate<E> visible,
      Function<E, Rect> bounds,
      BiPredicate<Double, Double> hitArea,
      BiConsumer<E, Boolean> hoverListener
   ) {
      // Uses the same gate for normal and overlay hit testing.
      this(elements, factory, visible, bounds, hitArea, hitArea, hoverListener);
   }

   public ElementInput(
      List<E> elements,
      Function<E, B> factory,
      Predicate<E> visible,
      Function<E, Rect> bounds,
      BiPredicate<Double, Double> hitArea,
      BiPredicate<Double, Double> overlayHitArea,
      BiConsumer<E, Boolean> hoverListener
   ) {
      this.order = List.copyOf(elements);
      this.visible = visible;
      this.bounds = bounds;
      this.hitArea = Objects.requireNonNull(hitArea);
      this.overlayHitArea = Objects.requireNonNull(overlayHitArea);
      this.hoverListener = Objects.requireNonNull(hoverListener);
      this.order.forEach(element -> this.instances.put(element, Objects.requireNonNull(factory.apply(element))));
      // State identities are compared by reference. If two behaviours report the same state
      // object, for example because the factory returned one shared instance, construction fails.
      Set<Object> unique = Collections.newSetFromMap(new IdentityHashMap<>());
      for (B instance : this.instances.values()) {
         if (!unique.add(Objects.requireNonNull(instance.stateIdentity()))) {
            throw new IllegalArgumentException("Element factories must return fresh instances");
         }
      }
   }

   public B instance(E element) {
      return this.instances.get(element);
   }

   public void mouseMoved(double x, double y) {
      // Hover is refreshed first, so behaviours receiving the move already see the new hovered
      // element. The move then goes to every shown element, not only the one under the pointer.
      this.hover(x, y);
      if (!this.closed) {
         for (E element : this.order) {
            if (this.isShown(element)) {
               this.instances.get(element).mouseMoved(x, y);
            }
         }
      }
   }

   public void hover(double x, double y) {
      if (!this.closed) {
         this.pointerKnown = true;
         this.mouseX = x;
         this.mouseY = y;
         this.refreshHover();
      }
   }

   public E hovered() {
      return this.hovered;
   }

   /**
    * Runs even after closing, which removed() relies on to send the final exit notification.
    */
   public void clearHover() {
      this.pointerKnown = false;
      this.changeHover(null);
   }

   private void refreshHover() {
      if (!this.closed) {
         this.changeHover(this.pointerKnown ? this.hit(this.mouseX, this.mouseY) : null);
      }
   }

   public E hit(double x, double y) {
      // An open overlay takes over all hit testing. The point hits the overlay's owner only if it
      // passes the overlay gate and lies in the owner's bounds or its overlay bounds; otherwise it
      // hits nothing, hiding every element beneath.
      E overlay = this.overlayOwner();
      if (overlay != null) {
         // orElseThrow relies on overlayOwner() having picked an element whose overlayBounds() was
         // present.
         return this.overlayHitArea.test(x, y) && (this.bounds.apply(overlay).contains(x, y) || this.instances.get(overlay).overlayBounds().orElseThrow().contains(x, y))
            ? overlay
            : null;
      }
      if (!this.closed && this.hitArea.test(x, y)) {
         // Extra hit regions take priority over the ordinary bounds of every element.
         E additional = this.additionalHit(x, y);
         if (additional != null) {
            return additional;
         }
         List<E> reversed = this.order.reversed();

         // If elements A and then B both cover the point, B is found first and returned.
         for (E element : reversed) {
            if (this.isShown(element) && this.bounds.apply(element).contains(x, y)) {
               return element;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   private E additionalHit(double x, double y) {
      for (E element : this.order.reversed()) {
         if (this.isShown(element) && this.instances.get(element).additionalHitBounds().filter(area -> area.contains(x, y)).isPresent()) {
            return element;
         }
      }
      return null;
   }

   public E overlayOwner() {
      if (!this.closed) {
         // The last shown element with overlay bounds owns the overlay, so at most one overlay is
         // active at a time.
         for (E element : this.order.reversed()) {
            if (this.isShown(element) && this.instances.get(element).overlayBounds().isPresent()) {
               return element;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   private void changeHover(E next) {
      // hovered is set before any callback runs, so listeners that read hovered() see the new
      // value.
      if (next != this.hovered) {
         E previous = this.hovered;
         this.hovered = next;
         if (previous != null) {
            this.instances.get(previous).hoverChanged(false);
            this.hoverListener.accept(previous, false);
         }

         // The exit callbacks may re-enter and change hover. The enter callbacks are skipped if
         // hovered no longer equals next, and also after closing.
         if (next != null && !this.closed && this.hovered == next) {
            this.instances.get(next).hoverChanged(true);
            this.hoverListener.accept(next, true);
         }
      }
   }

   public E focused() {
      return this.focused;
   }

   public boolean capturing() {
      return this.captured != null;
   }

   public void beginClick() {
      if (this.captured == null) {
         this.cancelledButton = -1;
      }
   }

   public void update() {
      if (!this.closed) {
         for (E element : this.order) {
            boolean now = this.visible.test(element);
            // put returns null on the first update, and null never equals the new value. So the
            // first call notifies every element once, hidden ones included.
            Boolean previous = this.shown.put(element, now);
            if (!Objects.equals(previous, now)) {
               if (!now) {
                  // A captured element is cancelled through cancelCapture, so its interaction is
                  // cancelled once and its button is remembered.
                  if (this.captured == element) {
                     this.cancelCapture();
                  } else {
                     this.instances.get(element).cancelInteraction();
                  }

                  if (this.focused == element) {
                     this.focus(null);
                  }
               }

               this.instances.get(element).visibilityChanged(now);
            }
         }

         this.refreshHover();
      }
   }

   private boolean isShown(E element) {
      return Boolean.TRUE.equals(this.shown.get(element));
   }

   public void tick() {
      if (!this.closed) {
         for (E e : this.order) {
            if (this.isShown(e)) {
               this.instances.get(e).tick();
            }
         }
      }
   }

   /**
    * Drops focus unless the element about to be clicked is the focused one, so the old element is
    * blurred before the new one handles the click.
    */
   public void blurUnless(Object element) {
      if (this.focused != element) {
         this.focus(null);
      }
   }

   public void clearFocus() {
      this.focus(null);
   }

   public boolean click(double x, double y, int button) {
      if (this.closed) {
         return false;
      } else if (this.captured != null) {
         return true;
      } else {
         this.beginClick();
         E overlay = this.overlayOwner();
         // While an overlay is open, every click is consumed. A click inside it goes to the owner,
         // and a click outside dismisses the overlay.
         if (overlay != null) {
            if (this.hit(x, y) == overlay) {
               this.click(overlay, x, y, button);
            } else {
               this.instances.get(overlay).dismissOverlay();
            }

            return true;
         } else {
            if (this.hitArea.test(x, y)) {
               E additional = this.additionalHit(x, y);
               if (additional != null) {
                  this.blurUnless(additional);
                  if (this.click(additional, x, y, button)) {
                     return true;
                  }
               }

               // Elements under the point are offered the click from the topmost down, skipping
               // the one already tried. The first element that does not pass takes it.
               for (E element : this.order.reversed()) {
                  if (element != additional && this.isShown(element) && this.bounds.apply(element).contains(x, y)) {
                     this.blurUnless(element);
                     if (this.click(element, x, y, button)) {
                        return true;
                     }
                  }
               }
            }

            // Reached when no element took the click, including clicks outside the hit area, so
            // focus is lost.
            this.clearFocus();
            return false;
         }
      }
   }

   public void cancelInteraction() {
      // The captured element is skipped here because cancelCapture below cancels it, which avoids
      // a second call.
      if (this.focused != null && this.focused != this.captured) {
         this.instances.get(this.focused).cancelInteraction();
      }

      this.cancelCapture();
      this.focus(null);
   }

   private void focus(E element) {
      // The old element gets setFocused(false) before the new one gets setFocused(true). Focusing
      // the same element again sends nothing.
      if (this.focused != element) {
         if (this.focused != null) {
            this.instances.get(this.focused).setFocused(false);
         }

         this.focused = element;
         if (this.focused != null) {
            this.instances.get(this.focused).setFocused(true);
         }
      }
   }

   public boolean click(E element, double x, double y, int button) {
      if (!this.closed && this.isShown(element)) {
         if (this.captured != null) {
            return true;
         } else {
            this.cancelledButton = -1;
            B instance = this.instances.get(element);
            ElementBehavior.Click result = instance.mouseClicked(x, y, button);
            // PASS leaves focus and capture unchanged and lets the caller try the next element.
            if (result == ElementBehavior.Click.PASS) {
               return false;
            } else {
               // Any handled result moves focus here, or clears it if the element is not
               // focusable. CAPTURE also routes this button's drags and its release to the
               // element.
               this.focus(instance.focusable() ? element : null);
               if (result == ElementBehavior.Click.CAPTURE) {
                  this.captured = element;
                  this.capturedButton = button;
               }

               return true;
            }
         }
      } else {
         return false;
      }
   }

   public boolean drag(double x, double y, int button, double dx, double dy) {
      if (this.closed) {
         return false;
      } else if (this.captured == null) {
         // With no capture active, only drags of the cancelled button are reported as handled.
         return button == this.cancelledButton;
      } else {
         // During a capture, drags of other buttons are consumed but not forwarded.
         if (button == this.capturedButton) {
            this.instances.get(this.captured).mouseDragged(x, y, button, dx, dy);
         }

         return true;
      }
   }

   public boolean release(double x, double y, int button) {
      if (this.closed) {
         return false;
      } else if (button == this.cancelledButton) {
         this.cancelledButton = -1;
         return true;
      } else if (this.captured == null) {
         return false;
      } else {
         if (button == this.capturedButton) {
            B instance = this.instances.get(this.captured);
            // Capture is cleared before mouseReleased, so the behaviour and anything it calls see
            // no active capture.
            this.captured = null;
            this.capturedButton = -1;
            instance.mouseReleased(x, y, button);
         }

         return true;
      }
   }

   public boolean scroll(double x, double y, double dx, double dy) {
      if (this.closed) {
         return false;
      } else if (this.captured != null) {
         return true;
      } else {
         E overlay = this.overlayOwner();
         // An open overlay receives every scroll, and the scroll is consumed whatever the overlay
         // returns.
         if (overlay != null) {
            this.instances.get(overlay).mouseScrolled(x, y, dx, dy);
            return true;
         } else if (!this.hitArea.test(x, y)) {
            return false;
         } else {
            for (E element : this.order.reversed()) {
               if (this.isShown(element) && this.bounds.apply(element).contains(x, y) && this.instances.get(element).mouseScrolled(x, y, dx, dy)) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   public boolean keyPressed(int key, int scan, int modifiers) {
      if (this.closed) {
         return false;
      } else {
         E overlay = this.overlayOwner();
         if (overlay != null && key == 256) {
            this.instances.get(overlay).dismissOverlay();
            return true;
         } else if (key == 258) {
            // Focus cycling first cancels any capture, then walks the shown, focusable elements in
            // list order.
            this.cancelCapture();
            List<E> candidates = this.order.stream().filter(this::isShown).filter((Predicate<? super E>)(e -> this.instances.get(e).focusable())).toList();
            if (candidates.isEmpty()) {
               return false;
            } else {
               int index = -1;

               for (int i = 0; i < candidates.size(); i++) {
                  if (candidates.get(i) == this.focused) {
                     index = i;
                  }
               }

               // Shift reverses the tab direction
               int direction = (modifiers & 1) != 0 ? -1 : 1;
               // Take candidates A, B and C. Moving forward from B gives C. Moving backward from A
               // gives floorMod(-1, 3) = 2, which is C. With no candidate focused, forward starts
               // at A and backward starts at C.
               this.focus(index < 0 ? candidates.get(direction > 0 ? 0 : candidates.size() - 1) : candidates.get(Math.floorMod(index + direction, candidates.size())));
               return true;
            }
         } else if (key == 256 && this.captured != null) {
            this.cancelCapture();
            return true;
         } else if (this.focused == null) {
            // With no focus, shown elements are offered the key as a shortcut in list order, and
            // the first to take it wins.
            for (E element : this.order) {
               if (this.isShown(element) && this.instances.get(element).shortcut(key, scan, modifiers)) {
                  return true;
               }
            }

            return false;
         } else {
            // A focused element consumes every key. If it does not handle key 256, focus is
            // dropped.
            boolean handled = this.instances.get(this.focused).keyPressed(key, scan, modifiers);
            if (key == 256 && !handled) {
               this.focus(null);
            }

            return true;
         }
      }
   }

   public boolean keyReleased(int key, int scan, int modifiers) {
      if (this.closed) {
         return false;
      } else if (this.focused == null) {
         return false;
      } else {
         this.instances.get(this.focused).keyReleased(key, scan, modifiers);
         return true;
      }
   }

   public boolean charTyped(char character, int modifiers) {
      if (this.closed) {
         return false;
      } else if (this.focused == null) {
         return false;
      } else {
         this.instances.get(this.focused).charTyped(character, modifiers);
         return true;
      }
   }

   private void cancelCapture() {
      if (this.captured != null) {
         // Remembers the cancelled button so its remaining drags and its release are still
         // consumed.
         this.cancelledButton = this.capturedButton;
         this.instances.get(this.captured).cancelInteraction();
         this.captured = null;
         this.capturedButton = -1;
      }
   }

   public void resized() {
      if (!this.closed) {
         this.cancelCapture();
         this.instances.values().forEach(ElementBehavior::resized);
         this.refreshHover();
      }
   }

   public void removed() {
      if (!this.closed) {
         // closed is set first, so the cleanup below sends exit notifications but no new enters,
         // and later events are ignored.
         this.closed = true;
         this.clearHover();
         this.cancelCapture();
         this.focus(null);
         this.instances.values().forEach(ElementBehavior::removed);
      }
   }

   public void initialized() {
      if (!this.closed) {
         // Notifies every element in list order, whatever the shown map says.
         for (E element : this.order) {
            this.instances.get(element).initialized();
         }
      }
   }
}
