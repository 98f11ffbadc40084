// Stand-in for Mojang's com.mojang.datafixers.types.Type: only the members MMDLib calls, written from its callers.
package com.mojang.datafixers.types;

/** A data-fixer type description; block entity types are built without one (null). */
public abstract class Type<A> {
}
