package se.dorvavik.visneto.common;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Represents a meeting/calendar entry.
 * This class is serializable, using JODA data types.
 */
public class Appointment implements Serializable, Comparable<Appointment>{

	private static final long serialVersionUID = 7210901656326196838L;
	private final DateTime start;
    private final Duration duration;
    private final String organizer;
    private final String title;
    private final String id;
    private final boolean isWholeDayAppointment;

	/**
	 * See constructors for doc.
	 */
	public Appointment(String id, DateTime start, Duration duration, String organizer, String title, boolean allDayEvent) {
		this.isWholeDayAppointment = allDayEvent;
		this.id = id;
		this.start = start;
        this.duration = duration;
        this.organizer = organizer;
        this.title = title;
	}
	
	public JsonObject toJson() {
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("id", id == null ? "" : id);
		jsonObj.addProperty("start", start == null ? 0L : start.getMillis());
		jsonObj.addProperty("duration", duration == null ? 0L : duration.getMillis());
		jsonObj.addProperty("organizer", organizer == null ? "" : organizer);
		jsonObj.addProperty("title", title == null ? "" : title);
		jsonObj.addProperty("isWholeDayAppointment", isWholeDayAppointment);
		return jsonObj;
	}
	
	public static Appointment fromJson(JsonObject jsonObj) {
		return new Appointment(jsonObj.get("id").getAsString(),
				new DateTime(jsonObj.get("start").getAsLong()),
				new Duration(jsonObj.get("duration").getAsLong()),
				jsonObj.get("organizer").getAsString(),
				jsonObj.get("title").getAsString(),
				jsonObj.get("isWholeDayAppointment").getAsBoolean());
	}

    /**
     * @param id Identifier of the appointment
     * @param start Start time of calendar event
     * @param end End time of the meeting
     * @param organizer Name of organizer
     * @param title Title of the appointment
     */
    public Appointment(String id, DateTime start, DateTime end, String organizer, String title) {
        this(id, start, new Interval(start, end).toDuration(), organizer, title, false);
    }
    
    public Appointment(DateTime start, Duration duration, String organizer, String title) {
        this(null, start, duration, organizer, title, false);
    }

    /**
     * @param start Start time of calendar event
     * @param end End time of the meeting
     * @param organizer Name of organizer
     * @param title Title of the appointment
     */
    public Appointment(DateTime start, DateTime end, String organizer, String title) {
        this(start, new Interval(start, end).toDuration(), organizer, title);
    }
    
    public Appointment(String id, DateTime start, DateTime end, String organizer, String title, boolean allDayEvent) {
        this(id, start, new Interval(start, end).toDuration(), organizer, title, allDayEvent);
    }

    /**
     * @return Returns who organized the event
     */
    public String getOrganizer() {
		return organizer;
	}

    /**
     * @return Returns the title of the appointment
     */
    public String getTitle() { return title; }
    
    /**
     * @return Returns the start of the appointment
     */
    public DateTime getStart() {
    	return start;
    }
    
    /**
     * @return Returns the duration of the appointment
     */
    public Duration getDuration() {
		return duration;
	}
    
    /**
     * @return Returns the end of the appointment
     */
    public DateTime getEnd() {
    	return new DateTime(getStart()).plus(getDuration());
    }

    /**
     * @return The interval of this appointment
     */
    public Interval getInterval() {
        return new Interval(getStart(), getDuration());
    }

	/**
     * @return Returns the ID of the appointment
     */
	public String getId() {
		return id;
	}

    @Override
    public String toString() {
        return String.format("Appointment id: %s time: %s duration %s: title: %s by %s", id, getStart(), getDuration(), getTitle(), getOrganizer());
    }

    /**
     * @param moment The moment to check if the appointment contains
     * @return true if the moment is within the appointment interval
     */
    public boolean isOngoing(DateTime moment) {
        return getInterval().contains(moment);
    }

    /**
     * Checks if moment lies within the interval from (start - before) to (start + after).
     * @param before amount of time before the start of this appointment
     * @param after amount of time after the start of this appointment
     * @param moment
     * @return true if moment is within the interval around the appointment start
     */
    public boolean isWithinDurationOfStartTime(Duration before, Duration after, DateTime moment) {
        Interval beforeDurationInterval = new Interval(getStart().minus(before), getStart().plus(after));
        return beforeDurationInterval.contains(moment);
    }

    /**
     * Checks if the given moment is within a specific duration of a the start time.
     * The given moment is interpreted as earlier than start time.
     * @param duration
     * @param moment
     * @return true if moment is withing the range otherwise false.
     */
    public boolean isBeforeRangeOfStartTime(Duration duration, DateTime moment) {
        return isWithinDurationOfStartTime(duration, Duration.ZERO, moment);
    }

    /**
     * Checks if the given moment is within a specific duration of a the start time.
     * The given moment is interpreted as later than start time.
     * @param duration
     * @param moment
     * @return true if moment is withing the range otherwise false.
     */
    public boolean isAfterRangeOfStartTime(Duration duration, DateTime moment) {
        return isWithinDurationOfStartTime(Duration.ZERO, duration, moment);
    }

    @Override
    public int hashCode() {
        return NullSafe.hashCode(id, start, duration, organizer, title);
    }

    @Override
    public boolean equals(Object obj) {
        if (!NullSafe.sameClass(this, obj)) {
            return false;
        }

        Appointment other = (Appointment) obj;

        return
                NullSafe.areEqual(id, other.id) &&
                NullSafe.areEqual(start, other.start) &&
                NullSafe.areEqual(duration, other.duration) &&
                NullSafe.areEqual(organizer, other.organizer) &&
                NullSafe.areEqual(title, other.title);
    }

    @Override
    public int compareTo(Appointment o) {
        return getStart().compareTo(o.getStart());
    }
    
    public boolean isWholeDayAppointment() {
    	return this.isWholeDayAppointment;
    }
}
