/*
 * Numbers GUI requests on the client, allowing one pending request at a time with a tick timeout.
 * On the server it rejects numbers that are not newer and caps how many actions are allowed per
 * game tick. Client numbers start at 1 and only increase, and the server's acknowledged value is
 * the highest number it accepted.
 */
package zone.moddev.mc.lib.gui.runtime;

/** Small per-GUI request bookkeeping. A pending value of zero means no request is pending. */
public final class MenuRequests {
    private MenuRequests() {}

    public static final class Client {
        private final int timeoutTicks;
        private int sequence;
        private int pending;
        private int ticks;

        public Client(int timeoutTicks) {
            if (timeoutTicks < 1) throw new IllegalArgumentException("Request timeout must be positive");
            this.timeoutTicks = timeoutTicks;
        }

        public boolean pending() {
            return pending != 0;
        }

        /**
         * Returns 0 when a request is already pending or the sequence is exhausted. Otherwise it
         * returns the next number, for example 1 on the first call.
         */
        public int begin() {
            if (pending() || sequence == Integer.MAX_VALUE) return 0;
            pending = ++sequence;
            ticks = 0;
            return pending;
        }

        /**
         * Clears only when the number matches the latest issued sequence.
         */
        public boolean acknowledgeExact(int request) {
            if (request != sequence) return false;
            clear();
            return true;
        }

        /**
         * Raises sequence so later requests number past the server's count. A pending 5
         * acknowledged through 4 stays pending; with nothing pending, any non-negative number
         * clears.
         */
        public boolean acknowledgeThrough(int request) {
            sequence = Math.max(sequence, request);
            if (request < pending) return false;
            clear();
            return true;
        }

        /**
         * Counts only while pending. With a timeout of 3, the third tick clears the request and
         * returns true.
         */
        public boolean tick() {
            if (!pending() || ++ticks < timeoutTicks) return false;
            clear();
            return true;
        }

        private void clear() {
            pending = 0;
            ticks = 0;
        }
    }

    public static final class Server {
        private final int perTick;
        private int lastRequest;
        private int actions;
        private long tick;
        private boolean hasTick;

        public Server(int perTick) {
            if (perTick < 1) throw new IllegalArgumentException("Request allowance must be positive");
            this.perTick = perTick;
        }

        /**
         * Numbers must strictly increase, so duplicates and older numbers are refused. Because
         * lastRequest starts at 0, the first accepted number is at least 1.
         */
        public boolean receive(int request) {
            if (request <= lastRequest) return false;
            lastRequest = request;
            return true;
        }

        public int acknowledged() {
            return lastRequest;
        }

        public boolean allow(long currentTick) {
            // The counter resets whenever the tick value changes, in either direction. hasTick
            // makes the first call reset even at tick 0. With perTick 2, the third call in one
            // tick returns false.
            if (!hasTick || tick != currentTick) {
                hasTick = true;
                tick = currentTick;
                actions = 0;
            }
            if (actions >= perTick) return false;
            ++actions;
            return true;
        }
    }
}
