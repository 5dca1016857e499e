/*
 * Formats Joda-Time dates, times and durations for display, using the device locale's date and
 * time formats from Android's DateFormat and localized unit words from resources. The
 * relative-date helpers decide by whole calendar days between today and the value's date. The
 * LocalDate and LocalTime overloads first convert to a DateTime and then delegate. The duration
 * helpers build PeriodFormatters.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import se.dorvavik.visneto.R;

public class DateUtil {

    /**
     * Counts calendar days from today, so a time gets a prefix only when its date is later than
     * today, also across a new year. The next day reads "tomorrow", later days show the locale
     * date, and both are followed by the at-time text.
     */
    public static String formatDateTime(DateTime dateTime, Context context) {
        StringBuilder sb = new StringBuilder();

        // Example: today 30 Dec, value 1 Jan 09:00 gives 2, so the locale date and the at-time
        // text precede the time. A value earlier today or in the past gives zero or less and
        // prints only the time.
        int daysAhead = Days.daysBetween(LocalDate.now(), dateTime.toLocalDate()).getDays();
        if (daysAhead > 0) {
            if (daysAhead == 1) {
                sb.append(context.getString(R.string.tomorrow));
                sb.append(" ");
            } else {
                sb.append(formatDate(dateTime, context));
                sb.append(" ");
            }

            sb.append(context.getString(R.string.at_time));
            sb.append(" ");
        }

        sb.append(formatTime(dateTime, context));
        return sb.toString();
    }

    public static String formatTomorrowOrDate(DateTime dateTime, Context context) {
        StringBuilder sb = new StringBuilder();

        // Returns the empty string when the date is today or earlier.
        int daysAhead = Days.daysBetween(LocalDate.now(), dateTime.toLocalDate()).getDays();
        if (daysAhead > 0) {
            if (daysAhead == 1) {
                sb.append(context.getString(R.string.tomorrow));
            } else {
                sb.append(formatDate(dateTime, context));
            }
        }

        return sb.toString();
    }

    public static String formatDate(DateTime dateTime, Context context) {
        return DateFormat.getDateFormat(context).format(dateTime.toDate());
    }

    public static String formatDate(LocalDate date, Context context) {
        // The current time of day only fills out the DateTime; formatDate prints just the date
        // part.
        DateTime dateTime = date.toDateTimeAtCurrentTime();
        return formatDate(dateTime, context);
    }

    public static String formatTime(DateTime dateTime, Context context) {
        return DateFormat.getTimeFormat(context).format(dateTime.toDate());
    }

    public static String formatTime(LocalTime localTime, Context context) {
        // Today's date only fills out the DateTime; formatTime prints just the time.
        DateTime dateTime = localTime.toDateTimeToday();
        return formatTime(dateTime, context);
    }

    public static PeriodFormatter createHourMinuteFormatter(Context context) {
        // Hours print with no padding and minutes with at least two digits, so a period of 1 hour
        // 5 minutes prints "1:05" and an empty period prints "0:00".
        return new PeriodFormatterBuilder().printZeroAlways().appendHours().appendSeparator(":")
                .minimumPrintedDigits(2).appendMinutes().toFormatter();
    }

    public static String toSimplifiedStringDuration(Duration duration, Context context) {
        String day = context.getString(R.string.day);
        String days = context.getString(R.string.days);
        String hour = context.getString(R.string.hour);
        String hours = context.getString(R.string.hours);
        String minute = context.getString(R.string.minute);
        String minutes = context.getString(R.string.minutes);
        String second = context.getString(R.string.second);
        String seconds = context.getString(R.string.seconds);

        // printZeroNever applies to days, hours and minutes, and printZeroAlways is switched on
        // just before seconds, so a zero duration prints "0 seconds". Each suffix takes the
        // singular form for 1 and the plural otherwise. Separators appear only between fields that
        // are printed.
        PeriodFormatter periodFormatter = new PeriodFormatterBuilder().printZeroNever().appendDays().appendSuffix(" " + day, " " + days)
                .appendSeparator(" ").appendHours().appendSuffix(" " + hour, " " + hours)
                .appendSeparator(" ").appendMinutes().appendSuffix(" " + minute, " " + minutes)
                .appendSeparator(" ").printZeroAlways().appendSeconds().appendSuffix(" " + second, " " + seconds).toFormatter();
        // Duration.toPeriod yields hours and smaller fields, and normalizing to dayTime moves each
        // 24-hour block into days. For example, 25 hours 30 seconds becomes "1 day 1 hour 30
        // seconds"; milliseconds are never printed.
        String longString = periodFormatter.print(duration.toPeriod().normalizedStandard(PeriodType.dayTime()));

        // The first number-and-word pair is the largest printed unit, so "1 day 1 hour 30 seconds"
        // is cut to "1 day". If nothing matches, the whole string is returned.
        Pattern pattern = Pattern.compile("\\d+ \\w+");
        Matcher matcher = pattern.matcher(longString);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return longString;
        }
    }

}
