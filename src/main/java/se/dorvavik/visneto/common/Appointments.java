package se.dorvavik.visneto.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class Appointments extends TreeSet<Appointment> {

	private static final long serialVersionUID = 4379720720611558525L;

	public Appointments() {
		super();
	}
	
	public static Appointments fromJsonString(String jsonString) {
		JsonArray jsonArray = new JsonParser().parse(jsonString).getAsJsonArray();
		Appointments appointments = new Appointments();
		for (JsonElement elm : jsonArray) {
			Appointment appointment = Appointment.fromJson(elm.getAsJsonObject());
			appointments.add(appointment);
		}
		return appointments;
	}
	
	public String toJsonString() {
		JsonArray array = new JsonArray();
		for (Appointment a : this) {
			array.add(a.toJson());
		}
		return (array.size() == 0) ? "[]" : array.toString();
	}
	
    public Appointments(Appointments appointments) {
        super(appointments);
    }

    /**
     *
     * @param moment
     * @return a new instance of Appointments with the non-ended ones
     */
    public Appointments removeEnded(DateTime moment) {
        Appointments appointmentsWithoutEnded = new Appointments();
        for (Appointment appointment : this) {
            if (!appointment.getEnd().isBefore(moment))
                appointmentsWithoutEnded.add(appointment);
        }
        return appointmentsWithoutEnded;
    }

    /**
     *
     * @param moment
     * @return true of an appointment is ongoing at the given moment
     */
    public boolean hasOngoing(DateTime moment) {
        for (Appointment appointment : this) {
            if (appointment.isOngoing(moment))
                return true;

            if (appointment.getStart().isAfter(moment))
                return false;
        }

        return false;
    }

    /**
     *
     * @param moment
     * @return an appointment if one is ongoing at the given moment
     */
    public Appointment getOngoing(DateTime moment) {
        for (Appointment appointment : this) {
            if (appointment.isOngoing(moment))
                return appointment;

            if (appointment.getStart().isAfter(moment))
                return null;
        }

        return null;
    }

    /**
     * @param duration number of seconds before the first appointment start
     * @param moment
     * @return true if moment lies within the given number of seconds before the first appointment starts
     */
    public boolean doesFirstStartWithinTime(int duration, DateTime moment) {
        if (this.isEmpty())
            return false;
        if (duration <= 0)
            return false;
        DateTime firstAppointmentStart = first().getStart();
        if (firstAppointmentStart.isBefore(moment))
            return false;
        return moment.isAfter(firstAppointmentStart.minusSeconds(duration)) && moment.isBefore(firstAppointmentStart);
    }

    /**
     * A new instance of Appointments that is within the given interval.
     */
    public Appointments getAppointmentsWithinInterval(Interval interval) {
        Appointments withinInterval = new Appointments();
        for (Appointment appointment : this) {
            if (interval.contains(appointment.getStart()))
                withinInterval.add(appointment);
        }
        return withinInterval;
    }

}
