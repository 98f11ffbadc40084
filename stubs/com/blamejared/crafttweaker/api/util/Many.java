// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.util.Many: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.util;

/** A value with an amount. */
public final class Many<T> {
    private final T data;
    private final int amount;

    public Many(T data, int amount) {
        this.data = data;
        this.amount = amount;
    }

    public T getData() {
        return data;
    }

    public int getAmount() {
        return amount;
    }
}
