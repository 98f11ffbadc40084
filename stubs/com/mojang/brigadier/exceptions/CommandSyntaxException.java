// Stand-in for Mojang's Brigadier com.mojang.brigadier.exceptions.CommandSyntaxException: only the members MMDLib calls, written from its callers.
package com.mojang.brigadier.exceptions;

/** A parse failure, as thrown while reading command-style text such as block states. */
public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message here, unlike Brigadier's, which takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
