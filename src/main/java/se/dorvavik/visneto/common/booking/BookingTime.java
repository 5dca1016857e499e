/*
 * Models an editable booking range, a start and an end DateTime, measured and stepped in whole
 * minutes. The builder clamps the slot start to the earliest possible start and rounds it up to a
 * whole minute. It picks the end from the default duration snapped to the step grid, or from the
 * slot end if that comes sooner. The private constructor keeps start no earlier than earliestStart
 * and end at least minimumDuration after start. plus, minus, setStart, setEnd and setDate then
 * move the range, each keeping end at least minimumDuration after start, with step grids anchored
 * at the top of the hour.
 */
package se.dorvavik.visneto.common.booking;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

public class BookingTime {
    /**
     * Durations and steps are in minutes; the builder starts from these unless they are
     * overridden.
     */
    public static final int MINIMUM_DURATION = 1;
    public static final int DEFAULT_DURATION = 30;
    public static final int DEFAULT_DURATION_STEP = 15;
    private DateTime earliestStart;
    private DateTime start;
    private DateTime end;
    private final int minimumDuration;
    private final int defaultDuration;
    private final int defaultDurationStep;

    /**
     * Start is clamped to earliestStart and end is lifted to start plus minimumDuration, so even a
     * zero-length slot gives a valid range, e.g. start and end 10:00 with minimum 1 give 10:00 to
     * 10:01.
     */
    private BookingTime(DateTime earliestStart, DateTime start, DateTime end, int minimumDuration, int defaultDuration, int defaultDurationStep) {
        this.earliestStart = earliestStart;
        this.start = start.isBefore(earliestStart) ? earliestStart : start;

        // If requested end time is sooner than start plus minimum duration -> set end time to start plus minimum duration
        if (end.isBefore(this.start.plusMinutes(minimumDuration))) {
            this.end = this.start.plusMinutes(minimumDuration);
        } else {
            this.end = end;
        }

        this.minimumDuration = minimumDuration;
        this.defaultDuration = defaultDuration;
        this.defaultDurationStep = defaultDurationStep;
    }

    public static BookingTimeBuilder builder() {
        return new BookingTimeBuilder();
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    /**
     * Counts whole minutes, truncating any leftover seconds between start and end.
     */
    public int getDuration() {
        return Minutes.minutesBetween(start, end).getMinutes();
    }

    /**
     * Extends by one step and then snaps up to the grid, e.g. step 15 and end 10:40 give 10:55 and
     * then 11:00; setEnd still enforces the minimum.
     */
    public void plus() {
        setEnd(roundUpToEvenStep(end.plusMinutes(defaultDurationStep)));
    }

    private DateTime roundUpToEvenStep(DateTime date) {
        // Round up minutes to next even step, e.g. 10:00, 10:15, 10:30, 10:45
        DateTime roundedUpDateTime = date.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        // Steps from the top of the hour until reaching or passing date, so a date already on the
        // grid comes back unchanged.
        while (roundedUpDateTime.isBefore(date)) {
            roundedUpDateTime = roundedUpDateTime.plusMinutes(defaultDurationStep);
        }
        return roundedUpDateTime;
    }

    /**
     * Shrinks by one step snapped down to the grid, e.g. end 10:55 becomes 10:30. If that would
     * not leave more than minimumDuration, it shrinks by only minimumDuration, e.g. start 10:00,
     * end 10:10 and minimum 1 give 10:09, and it leaves end alone when even that would go below
     * the minimum.
     */
    public void minus() {
        DateTime roundedDownDateTime = roundDownToEvenStep(end.minusMinutes(defaultDurationStep));

        // Is it possible to round down to an even step; 10:15, 10:30, 10:45
        if (roundedDownDateTime.isAfter(start.plusMinutes(minimumDuration))) {
            end = roundedDownDateTime;
        } else {
            DateTime minDateTime = end.minusMinutes(minimumDuration);
            if (minDateTime.isAfter(start.plusMinutes(minimumDuration)) || minDateTime.isEqual(start.plusMinutes(minimumDuration))) {
                end = minDateTime;
            }
        }
    }

    private DateTime roundDownToEvenStep(DateTime date) {
        // Round down minutes to next even step, e.g. 10:45, 10:30, 10:15, 10:00
        DateTime roundedDownDateTime = date.plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        while (roundedDownDateTime.isAfter(date)) {
            roundedDownDateTime = roundedDownDateTime.minusMinutes(defaultDurationStep);
        }
        return roundedDownDateTime;
    }

    /**
     * Moves start to the new date keeping its time of day, then rebuilds end from the old
     * duration, so a range that crosses midnight still ends on the following day.
     */
    public void setDate(LocalDate date) {
        int duration = getDuration();
        start = start.withDate(date);
        end = start.plusMinutes(duration);
    }

    public LocalDate getDate() {
        return start.toLocalDate();
    }

    private static int findPerfectDuration(DateTime start, int defaultDuration, int defaultDurationStep) {
        // Rounds start plus default duration up to the next even step, counted in
        // duration steps from the start of the hour, and returns the minutes from start.
        DateTime dt = start.withTime(start.getHourOfDay(), 0, 0, 0);
        // E.g. start 10:10, default 30 and step 15: the target is 10:40, the grid reaches 10:45
        // and the result is 35 minutes.
        while (dt.isBefore(start.plusMinutes(defaultDuration))) {
            dt = dt.plusMinutes(defaultDurationStep);
        }
        return Minutes.minutesBetween(start, dt).getMinutes();
    }

    /**
     * Seconds are dropped, and an end not strictly after start plus minimumDuration is clamped to
     * exactly that, e.g. start 10:00, minimum 1 and end 09:50 give 10:01.
     */
    public void setEnd(DateTime end) {
        DateTime roundedDateTime = roundDown(end);

        if (roundedDateTime.isAfter(start.plusMinutes(minimumDuration))) {
            this.end = roundedDateTime;
        } else {
            this.end = start.plusMinutes(minimumDuration);
        }
    }

    public void setEnd(LocalTime newEnd) {
        DateTime rounded = roundDown(start.withTime(newEnd));
        // A time at or before start on start's day is read as the next day, e.g. start 23:00 and
        // end 01:00 give 01:00 the following day.
        if (rounded.isBefore(start) || rounded.isEqual(start)) {
            rounded = rounded.plusDays(1);
        }
        setEnd(rounded);
    }

    public void setStart(DateTime start) {
        // Round start time up and move end time "minutes between" to remember duration
        DateTime roundedDateTime = roundUp(start);

        // If rounded time is after end minus minimum duration -> change end
        if (roundedDateTime.isAfter(end.minusMinutes(minimumDuration))) {
            // Keeps the old length, e.g. 10:00 to 10:30 moved to 10:45 becomes 10:45 to 11:15; a
            // new start at or before end minus minimumDuration leaves end where it is.
            int minutesBetween = Minutes.minutesBetween(this.start, this.end).getMinutes();
            this.end = roundedDateTime.plusMinutes(minutesBetween);

        }

        this.start = roundedDateTime;
    }

    public void setStart(LocalTime newStart) {
        // Keeps the current date, so unlike setEnd(LocalTime) it never rolls over to the next day.
        DateTime dateTime = getDate().toDateTime(newStart);
        setStart(dateTime);
    }

    /**
     * Any seconds or millis push the time to the next whole minute, e.g. 10:00:01 becomes
     * 10:01:00; an exact minute is unchanged.
     */
    private static DateTime roundUp(DateTime dateTime) {
        if (dateTime.getSecondOfMinute() > 0 || dateTime.getMillisOfSecond() > 0) {
            return dateTime.plusMinutes(1).withMillisOfSecond(0).withSecondOfMinute(0);
        }

        return dateTime;
    }

    private static DateTime roundDown(DateTime dateTime) {
        return dateTime.withMillisOfSecond(0).withSecondOfMinute(0);
    }

    /**
     * Durations default to the class constants; the slot bounds and the earliest possible start
     * have no default.
     */
    public static class BookingTimeBuilder {
        private DateTime slotStart;
        private DateTime slotEnd;
        private int minimumDuration = MINIMUM_DURATION;
        private int defaultDuration = DEFAULT_DURATION;
        private int defaultDurationStep = DEFAULT_DURATION_STEP;
        private DateTime earliestPossibleStart;

        public BookingTimeBuilder withSlotStart(DateTime slotStart) {
            this.slotStart = slotStart;
            return this;
        }

        public BookingTimeBuilder withSlotEnd(DateTime slotEnd) {
            this.slotEnd = slotEnd;
            return this;
        }

        public BookingTimeBuilder withMinimumDuration(int minimumDuration) {
            this.minimumDuration = minimumDuration;
            return this;
        }

        public BookingTimeBuilder withDefaultDuration(int defaultDuration) {
            this.defaultDuration = defaultDuration;
            return this;
        }

        public BookingTimeBuilder withDurationStep(int defaultDurationStep) {
            this.defaultDurationStep = defaultDurationStep;
            return this;
        }

        public BookingTimeBuilder withEarliestPossibleStart(DateTime earliestStart) {
            this.earliestPossibleStart = earliestStart;
            return this;
        }

        /**
         * Returns null for a slot that starts after it ends; equal start and end are accepted, and
         * the constructor lengthens the range to minimumDuration.
         */
        public BookingTime build() {
            if (slotStart.isAfter(slotEnd)) {
                return null;
            }
            DateTime start = calculatePerfectStart();
            int duration = calculatePerfectDuration(start);

            return new BookingTime(earliestPossibleStart, start, start.plusMinutes(duration), minimumDuration, defaultDuration, defaultDurationStep);
        }

        private int calculatePerfectDuration(DateTime start) {
            int duration;
            // When the default duration would overrun the slot, the rest of the slot is used, e.g.
            // start 10:10 and slot end 10:30 give 20; this skips the grid and can fall below
            // minimumDuration, which the constructor then raises.
            if (start.plusMinutes(defaultDuration).isAfter(slotEnd)) {
                duration = Minutes.minutesBetween(start, slotEnd).getMinutes();
            } else {
                duration = BookingTime.findPerfectDuration(start, defaultDuration, defaultDurationStep);
            }
            return duration;
        }

        private DateTime calculatePerfectStart() {
            // Takes the later of the slot start and the earliest possible start before rounding.
            DateTime intermediateStart = slotStart.isBefore(earliestPossibleStart) ? earliestPossibleStart : slotStart;
            return BookingTime.roundUp(intermediateStart);
        }
    }
}
