/*
 * Collects named timing measurements. Each name maps to a ProfiledEvent that keeps a running
 * total, the last value, a cumulative average, and a fixed-size window of recent values with their
 * arrival times. Callers either bracket work with begin and end, which measure elapsed monotonic
 * milliseconds, or pass an elapsed value to record; both paths end in ProfiledEvent.record. While
 * disabled, the recording calls do nothing and the getters return 0 without creating events.
 * Otherwise any lookup, including a getter, creates the event on first use.
 */
package calrinor.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profiler {

    /**
     * Keyed by event name. Insertions and removals happen inside synchronized blocks on this map.
     */
    private final Map<String, ProfiledEvent> events;
    private boolean enabled;

    public Profiler() {
        this.events = new HashMap<String, ProfiledEvent>();
        this.enabled = true;
    }

    /**
     * Creates and registers a ProfiledEvent the first time a name is seen. The lookup itself
     * happens outside the lock.
     */
    private ProfiledEvent getEvent(String name) {
        ProfiledEvent event = this.events.get(name);
        if (event == null) {
            synchronized (this.events) {
                event = new ProfiledEvent(name);
                this.events.put(name, event);
            }
        }
        return event;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the map's live key view, so it reflects later additions and resets.
     */
    public Set<String> getEventNames() {
        return this.events.keySet();
    }

    public void begin(String eventName) {
        if (this.enabled) {
            getEvent(eventName).begin();
        }
    }

    public void end(String eventName) {
        if (this.enabled) {
            getEvent(eventName).end();
        }
    }

    public void record(String eventName, long elapsed) {
        if (this.enabled) {
            getEvent(eventName).record(elapsed);
        }
    }

    public long getLastValue(String eventName) {
        return this.enabled ? getEvent(eventName).getLastValue() : 0;
    }

    public int getCount(String eventName) {
        return this.enabled ? getEvent(eventName).getCount() : 0;
    }

    /**
     * Delegates to ProfiledEvent.getMovingAverage, which reads the cumulative average of every
     * recorded value.
     */
    public long getAverage(String eventName) {
        return this.enabled ? getEvent(eventName).getMovingAverage() : 0;
    }

    public long getTotal(String eventName) {
        return this.enabled ? getEvent(eventName).getTotal() : 0;
    }

    /**
     * Gives the windowed values per second: the window sum divided by the span, in seconds,
     * between the newest and oldest window entries. For example, values 10, 20 and 30 recorded
     * over 2000 ms give 60 / 2.0 = 30. Returns 0 with fewer than two entries.
     */
    public long getTimeAverage(String eventName) {
        long l = 0;

        if (this.enabled) {
            double elapsedSecs = getEvent(eventName).getWindowTime() / 1000.0;
            // Avoids dividing by zero when every window entry has the same millisecond.
            if (!(elapsedSecs <= 0.0)) {
                l = (long) (getEvent(eventName).getWindowTotal() / elapsedSecs);
            }
        }
        return l;
    }

    /**
     * After removal, the next begin, record or getter recreates the event with zeroed statistics.
     * While disabled, reset does nothing.
     */
    public void reset(String eventName) {
        if (this.enabled) {
            synchronized (this.events) {
                this.events.remove(eventName);
            }
        }
    }

    /**
     * A running mean updated from the previous mean and count, so the values themselves are not
     * stored.
     */
    private static class CumulativeAverage {
        private double average;
        private int count;

        public CumulativeAverage() {
            reset();
        }

        public long getValue() {
            return (long) this.average;
        }

        public int getCount() {
            return this.count;
        }

        public void reset() {
            this.average = 0.0;
            this.count = 0;
        }

        public long append(long newest) {
            // The pre-increment makes count the new total before dividing. For example, average 10
            // over 2 values plus 40 gives (10*2+40)/3 = 20.
            this.average = ((this.average * this.count) + newest) / ++this.count;
            return (long) this.average;
        }
    }

    /**
     * A window of at most size values, newest first at index 0, with the time each was appended
     * kept at the same position.
     */
    private static class SimpleMovingAverage {
        private double average;
        private int size;
        private LinkedList<Long> items;
        private LinkedList<Long> times;
        private CumulativeAverage cumulativeAverage;

        public SimpleMovingAverage(int size) {
            this.cumulativeAverage = new CumulativeAverage();
            this.size = size;
            reset();
        }

        public long getWindowTotal() {
            long sum = 0;
            for (long item : this.items) {
                sum += item;
            }

            return sum;
        }

        /**
         * First holds the newest time and last the oldest, so the difference is not negative.
         */
        public long getWindowTime() {
            return (this.times.size() > 1) ? (this.times.getFirst() - this.times.getLast()) : 0;
        }

        public void reset() {
            this.average = 0.0;
            this.items = new LinkedList<Long>();
            this.times = new LinkedList<Long>();
            this.cumulativeAverage.reset();
        }

        public long append(long newest) {
            long now = MonotonicTimeUtil.currentTimeMillis();

            // Until the window fills, the mean comes from a cumulative average of the same values,
            // which equals the window mean.
            if (this.items.size() < this.size) {
                this.items.add(0, newest);
                this.times.add(0, now);
                this.cumulativeAverage.append(newest);
                this.average = this.cumulativeAverage.getValue();
            } else {
                // Once full, the oldest value leaves the tail and the mean shifts by (newest -
                // oldest) / size. For example, with size 3 and values 10, 20, 30 (mean 20),
                // appending 50 drops 10: 20 - 10/3 + 50/3 = 33.33.
                long oldest = this.items.remove(this.items.size() - 1);
                this.items.add(0, newest);
                this.times.remove(this.times.size() - 1);
                this.times.add(0, now);
                this.average = this.average - ((double) oldest / (double) this.size) + ((double) newest / (double) this.size);
            }

            return (long) this.average;
        }
    }

    /**
     * Statistics for one event name. beginTime is -1 while no begin is pending.
     */
    private static class ProfiledEvent {

        private static Logger log = LoggerFactory.getLogger(ProfiledEvent.class);

        private String name;
        private long total;
        private long lastValue;
        private long beginTime;
        private SimpleMovingAverage movingAverage;
        private CumulativeAverage cumulativeAverage;


        /**
         * The window holds the 100 most recent values.
         */
        public ProfiledEvent(String name) {
            this(name, 100);
        }

        public ProfiledEvent(String name, int movingAverageSize) {
            this.name = name;
            this.total = 0;
            this.lastValue = 0;
            this.beginTime = -1;
            this.movingAverage = new SimpleMovingAverage(movingAverageSize);
            this.cumulativeAverage = new CumulativeAverage();
        }

        private long now() {
            return MonotonicTimeUtil.currentTimeMillis();
        }

        public int getCount() {
            return this.cumulativeAverage.getCount();
        }

        public long getLastValue() {
            return this.lastValue;
        }

        public long getTotal() {
            return this.total;
        }

        public long getWindowTotal() {
            return this.movingAverage.getWindowTotal();
        }

        public long getWindowTime() {
            return this.movingAverage.getWindowTime();
        }

        public long getMovingAverage() {
            return this.cumulativeAverage.getValue();
        }

        public void begin() {
            // A second begin without an end only logs a warning and restarts timing, discarding
            // the earlier start.
            if (this.beginTime >= 0) {
                log.warn("ProfileEvent.Begin(): called Begin() before End(): " + this.name + "; time=" + this.beginTime);
            }

            this.beginTime = now();
        }

        public void end() {
            // An end with no pending begin throws. After a successful end, beginTime goes back to
            // -1, so another end again needs a begin first.
            if (this.beginTime < 0) {
                throw new IllegalStateException("ProfilerEvent('" + this.name + "'): error called 'End()' before 'Begin()'");
            }

            long elapsedTime = now() - this.beginTime;
            record(elapsedTime);

            this.beginTime = -1;
        }

        /**
         * Shared by end and by direct record calls. The window and the cumulative average each
         * receive the value once.
         */
        public void record(long elapsed) {
            this.total += elapsed;
            this.lastValue = elapsed;
            this.movingAverage.append(elapsed);
            this.cumulativeAverage.append(elapsed);
        }
    }
}
