/*
 * Plain JUnit checks of BookingTime lengths and steps, of Appointment accept windows and of
 * Layout.of. All times are fixed relative to NINE so that every result can be traced in minutes.
 */
package se.dorvavik.visneto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.junit.Test;

import se.dorvavik.visneto.common.booking.BookingTime;
import se.dorvavik.visneto.layoutmanagers.LayoutManager.Layout;

public class RoomRulesTest {

    private static final DateTime NINE = new DateTime(2026, 12, 16, 9, 0);

    private static BookingTime booking(DateTime earliest, DateTime slotStart, DateTime slotEnd) {
        return BookingTime.builder().withEarliestPossibleStart(earliest).withSlotStart(slotStart).withSlotEnd(slotEnd).build();
    }

    @Test
    public void bookingStartsAtTheEarliestFullMinuteAndEndsOnAQuarter() {
        // An earliest start of 9:07:20 rounds up to 9:08, and within a two-hour slot the default
        // end is 9:45.
        BookingTime time = booking(NINE.plusMinutes(7).plusSeconds(20), NINE, NINE.plusHours(2));
        assertEquals(NINE.plusMinutes(8), time.getStart());
        assertEquals(NINE.plusMinutes(45), time.getEnd());

        // A short slot limits the default length
        assertEquals(NINE.plusMinutes(20), booking(NINE, NINE, NINE.plusMinutes(20)).getEnd());
        // A slot that ends before it starts gives no booking
        assertNull(booking(NINE, NINE.plusHours(1), NINE));
    }

    @Test
    public void plusAndMinusStepByQuartersAndKeepTheMinimumLength() {
        // Trace: plus moves the end to 9:45, and two minus steps bring it to 9:15. The next minus
        // goes to 9:14 rather than 9:00, and further minus steps stop at MINIMUM_DURATION.
        BookingTime time = booking(NINE, NINE, NINE.plusHours(3));
        time.plus();
        assertEquals(NINE.plusMinutes(45), time.getEnd());
        time.minus();
        time.minus();
        assertEquals(NINE.plusMinutes(15), time.getEnd());
        time.minus();
        assertEquals(NINE.plusMinutes(14), time.getEnd());
        for (int i = 0; i < 20; i++) {
            time.minus();
        }
        assertEquals(BookingTime.MINIMUM_DURATION, time.getDuration());

        // A later start keeps the length; an end before the start moves to the next day
        time.setStart(new LocalTime(10, 0));
        assertEquals(NINE.plusHours(1).plusMinutes(1), time.getEnd());
        // 9:30 is before the 10:00 start, so the end moves to 9:30 on the next day.
        time.setEnd(new LocalTime(9, 30));
        assertEquals(NINE.plusDays(1).plusMinutes(30), time.getEnd());
    }

    @Test
    public void acceptWindowsIncludeTheStartAndExcludeTheFarEnd() {
        // Before-range means [start − 5, start): true at 8:55, false at 8:54 and at 9:00.
        // After-range means [start, start + 5): true at 9:00 and 9:04, false at 9:05.
        Appointment meeting = new Appointment("1", NINE, NINE.plusHours(1), "Ann", "Review");
        Duration five = Duration.standardMinutes(5);
        assertTrue(meeting.isBeforeRangeOfStartTime(five, NINE.minusMinutes(5)));
        assertFalse(meeting.isBeforeRangeOfStartTime(five, NINE.minusMinutes(6)));
        assertFalse(meeting.isBeforeRangeOfStartTime(five, NINE));
        assertTrue(meeting.isAfterRangeOfStartTime(five, NINE));
        assertTrue(meeting.isAfterRangeOfStartTime(five, NINE.plusMinutes(4)));
        assertFalse(meeting.isAfterRangeOfStartTime(five, NINE.plusMinutes(5)));
    }

    @Test
    public void layoutNamesAreExactAndUnknownOnesAreClassic() {
        // Every constant's own name maps back to it, while an unmatched name or null gives
        // CLASSIC.
        for (Layout layout : Layout.values()) {
            assertEquals(layout, Layout.of(layout.name()));
        }
        assertEquals(Layout.CLASSIC, Layout.of("milano"));
        assertEquals(Layout.CLASSIC, Layout.of(null));
    }
}
