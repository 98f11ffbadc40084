/*
 * Splits a total across time ticks so that the shares for ticks 0 to time-1 add up exactly to
 * total.
 */
package zone.moddev.mc.lib.machine.feature;

final class EnergySchedule {
    private EnergySchedule() {
    }

    static long share(long total, int time, int tick) {
        long base = total / time;
        long rest = total % time;
        // For total 10 and time 4, the shares are 2, 3, 2, 3. time must be nonzero.
        return base + ((long) tick + 1L) * rest / time - (long) tick * rest / time;
    }
}
