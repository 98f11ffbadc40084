/*
 * Lets callers obtain the material behind an item.
 */
package zone.moddev.mc.lib.common.runtime;

import zone.moddev.mc.lib.common.types.MMDMaterial;

public interface MaterialBacked {
    MMDMaterial material();
}
