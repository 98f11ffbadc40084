// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.util.random.Percentaged: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.util.random;

import java.util.function.Function;

/** A value with a chance, and how the pair reads in a script. */
public final class Percentaged<T> {
    private final T data;
    private final double percentage;
    private final Function<T, String> commandString;

    public Percentaged(T data, double percentage, Function<T, String> commandString) {
        this.data = data;
        this.percentage = percentage;
        this.commandString = commandString;
    }

    public T getData() {
        return data;
    }

    public double getPercentage() {
        return percentage;
    }

    public String getCommandString() {
        return commandString.apply(data);
    }
}
