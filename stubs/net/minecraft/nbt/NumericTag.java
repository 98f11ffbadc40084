// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: only the members MMDLib calls, written from its callers.
package net.minecraft.nbt;

/** A number tag; every kind reads as any Java number type. */
public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public long getAsLong() {
        return floating() ? (long) Math.floor(getAsNumber().doubleValue()) : getAsNumber().longValue();
    }

    public int getAsInt() {
        return floating() ? (int) Math.floor(getAsNumber().doubleValue()) : getAsNumber().intValue();
    }

    public short getAsShort() {
        return (short) getAsInt();
    }

    public byte getAsByte() {
        return (byte) getAsInt();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    private boolean floating() {
        return getAsNumber() instanceof Double || getAsNumber() instanceof Float;
    }

    public abstract Number getAsNumber();

    /**
     * Boxed equals: NaN equals NaN and 0.0 differs from -0.0, unlike Minecraft's float tags, which
     * use ==.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && getAsNumber().equals(((NumericTag) other).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}
