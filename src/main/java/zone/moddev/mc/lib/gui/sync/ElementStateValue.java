/*
 * Wraps one element's encoded state as a byte array of at most ElementSync.MAX_BYTES. The array is
 * cloned on the way in and on the way out, so a holder cannot change the stored bytes.
 */
package zone.moddev.mc.lib.gui.sync;

import java.util.Arrays;

/** Immutable encoded form of one element's synchronized state. */
public final class ElementStateValue {
    private final byte[] data;

    public ElementStateValue(byte[] data) {
        if (data.length > ElementSync.MAX_BYTES) {
            throw new IllegalArgumentException("Element state is too large");
        }
        this.data = data.clone();
    }

    public byte[] data() { return data.clone(); }
    public int size() { return data.length; }

    @Override public boolean equals(Object other) {
        // Equality and hashing use the byte contents, so two separately encoded but identical
        // states compare equal.
        return other instanceof ElementStateValue value && Arrays.equals(data, value.data);
    }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
