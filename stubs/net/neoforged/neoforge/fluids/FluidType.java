// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.fluids;

/** Physical properties shared by the fluids of one type. */
public class FluidType {
    private final Properties properties;

    /**
     * Only light level and source conversion can be read back; density, viscosity, temperature,
     * motion and the flags are stored but never returned, unlike NeoForge's FluidType, which has a
     * getter for each.
     */
    public FluidType(Properties properties) {
        this.properties = properties;
    }

    public int getLightLevel() { return properties.lightLevel; }
    public boolean canConvertToSource() { return properties.canConvertToSource; }

    public static final class Properties {
        private int density = 1000, viscosity = 1000, temperature = 300, lightLevel;
        private double motionScale = 0.014D;
        private boolean canSwim = true, canDrown, canExtinguish, supportsBoating, canHydrate, canConvertToSource;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties density(int density) { this.density = density; return this; }
        public Properties viscosity(int viscosity) { this.viscosity = viscosity; return this; }
        public Properties temperature(int temperature) { this.temperature = temperature; return this; }
        public Properties lightLevel(int lightLevel) { this.lightLevel = lightLevel; return this; }
        public Properties motionScale(double motionScale) { this.motionScale = motionScale; return this; }
        public Properties canSwim(boolean canSwim) { this.canSwim = canSwim; return this; }
        public Properties canDrown(boolean canDrown) { this.canDrown = canDrown; return this; }
        public Properties canExtinguish(boolean canExtinguish) { this.canExtinguish = canExtinguish; return this; }
        public Properties supportsBoating(boolean supportsBoating) { this.supportsBoating = supportsBoating; return this; }
        public Properties canHydrate(boolean canHydrate) { this.canHydrate = canHydrate; return this; }
        public Properties canConvertToSource(boolean canConvertToSource) { this.canConvertToSource = canConvertToSource; return this; }
    }
}
