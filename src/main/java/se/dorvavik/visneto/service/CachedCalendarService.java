/*
 * Wraps another CalendarService and caches the appointments it returns, one entry per exact
 * Interval, for a set number of seconds, passing every other call through to it. retrieve serves a
 * fresh cache entry directly, or asks the backing service and stores the result before passing it
 * on. When the backing service reports back on create, cancel, end or extend, success or failure,
 * the whole cache is cleared so the next retrieve goes to the backing service. Each public entry
 * point turns an exception thrown during the call into the listener's failure callback.
 */
package se.dorvavik.visneto.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.email.VisnetoEmailMessage;

public class CachedCalendarService implements CalendarService {

    /**
     * Service that does the real work; the cache never answers writes itself.
     */
    private final CalendarService backing;
    /**
     * Inclusive lifetime of a cache entry in whole seconds, compared after truncating the entry's
     * age.
     */
    private final long maxCacheTimeSeconds;

    /**
     * Snapshot of retrieved appointments stamped with System.nanoTime at construction; nanoTime is
     * monotonic, so wall-clock changes do not age or refresh an entry.
     */
    class CachedAppointments extends Appointments {
        private static final long serialVersionUID = -1360672094811627808L;

        public final long retrievedAtNs;

        public CachedAppointments(Appointments appointments) {
            super(appointments);
            this.retrievedAtNs = System.nanoTime();
        }
    }

    /**
     * Keyed by Joda Interval, whose equality compares start, end and chronology, so only an
     * identical interval hits; an overlapping or enclosed interval is fetched again.
     */
    private final Map<Interval, CachedAppointments> cachedAppointments;

    public CachedCalendarService(final CalendarService backing, final long maxCacheTimeSeconds) {
        this.backing = backing;
        this.maxCacheTimeSeconds = maxCacheTimeSeconds;
        this.cachedAppointments = new HashMap<>();
    }

    public void invalidate() {
        cachedAppointments.clear();
    }

    private void addCachedAppointments(final Interval interval, final Appointments appointments) {
        // The check runs before the put, so the map holds at most 11 entries: at size 10 the put
        // makes 11, and at size 11 everything is dropped and the new entry becomes the only one.
        if (cachedAppointments.size() > 10) {
            invalidate();
        }

        cachedAppointments.put(interval, new CachedAppointments(appointments));
    }

    /**
     * True only for an entry present and young enough; TimeUnit.convert truncates, so with a 180 s
     * limit an age of 180.9 s counts as 180 and still passes, while 181.0 s fails.
     */
    private boolean isValid(final Interval interval) {
        boolean isValid = false;
        if (cachedAppointments.containsKey(interval)) {
            CachedAppointments ca = cachedAppointments.get(interval);
            long ageNs = System.nanoTime() - ca.retrievedAtNs;
            if (TimeUnit.SECONDS.convert(ageNs, TimeUnit.NANOSECONDS) <= maxCacheTimeSeconds) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * The try also covers a listener callback made synchronously, so an exception thrown by the
     * caller's own appointmentsRetrieved on a cache hit ends up in appointmentsNotRetrieved as
     * well.
     */
    @Override
    public void retrieve(final Interval interval, final RetrievedAppointmentsResultListener listener) {
        try {
            retrievePrivate(interval, listener);
        } catch (Exception ex) {
            listener.appointmentsNotRetrieved(ex);
        }
    }

    private void retrievePrivate(final Interval interval, final RetrievedAppointmentsResultListener listener) {
        if (isValid(interval)) {
            // Hands out the cached instance itself, so every cache hit for that interval receives
            // the same object.
            listener.appointmentsRetrieved(cachedAppointments.get(interval));
        } else {

            // A failed backing retrieve stores nothing, so a later call tries the backing service
            // again.
            backing.retrieve(interval, new RetrievedAppointmentsResultListener() {

                @Override
                public void appointmentsRetrieved(Appointments retrievedAppointments) {
                    // Storing before notifying means a retrieve for the same interval issued from
                    // inside the caller's callback is answered from the cache.
                    CachedCalendarService.this.addCachedAppointments(interval, retrievedAppointments);
                    listener.appointmentsRetrieved(retrievedAppointments);
                }

                @Override
                public void appointmentsNotRetrieved(Exception exception) {
                    listener.appointmentsNotRetrieved(exception);
                }
            });
        }
    }

    @Override
    public String getRoomName() {
        return backing.getRoomName();
    }

    @Override
    public void create(final Appointment appointment, final CreateAppointmentResultListener listener) {

        try {
            createPrivate(appointment, listener);
        } catch (Exception ex) {
            listener.appointmentNotCreated(ex);
        }
    }

    /**
     * Clears the cache on either outcome, so any interval retrieved afterwards is fetched again.
     */
    private void createPrivate(final Appointment appointment, final CreateAppointmentResultListener listener) {

        backing.create(appointment, new CreateAppointmentResultListener() {

            @Override
            public void appointmentNotCreated(Exception exception) {
                CachedCalendarService.this.invalidate();
                listener.appointmentNotCreated(exception);
            }

            @Override
            public void appointmentCreated(Appointment createdAppointment) {
                CachedCalendarService.this.invalidate();
                listener.appointmentCreated(createdAppointment);
            }
        });
    }

    @Override
    public void cancel(final Appointment appointment, final DeleteAppointmentResultListener listener) {

        try {
            cancelPrivate(appointment, listener);
        } catch (Exception ex) {
            listener.appointmentNotDeleted(ex);
        }
    }

    /**
     * Takes now once so both checks see the same instant: an ongoing appointment is ended by the
     * backing service, one not yet started is cancelled with the delete callbacks mapped onto end
     * callbacks, and any other reports failure without calling the backing service.
     */
    @Override
    public void end(final Appointment appointment, final EndAppointmentResultListener listener) {

        try {
            DateTime now = DateTime.now();
            if (appointment.isOngoing(now)) {
                endPrivate(appointment, listener);
            } else if (now.isBefore(appointment.getStart())) {
                cancelPrivate(appointment, new DeleteAppointmentResultListener() {

                    @Override
                    public void appointmentNotDeleted(Exception exception) {
                        listener.appointmentNotEnded(exception);
                    }

                    @Override
                    public void appointmentDeleted(Appointment deletedAppointment) {
                        listener.appointmentEnded(deletedAppointment);
                    }
                });
            } else {
                listener.appointmentNotEnded(new Exception("Appointment already ended"));
            }

        } catch (Exception ex) {
            listener.appointmentNotEnded(ex);
        }
    }

    /**
     * Mail goes straight to the backing service and does not touch the cache.
     */
    @Override
    public void sendEmail(VisnetoEmailMessage msg, SendEmailResultListener listener) {
        backing.sendEmail(msg, listener);
    }

    @Override
    public boolean isSendMailActivated() {
        return backing.isSendMailActivated();
    }

    @Override
	public void extend(Appointment appointment, final int minutes, final ExtendAppointmentResultListener listener) {
		try {
			extendPrivate(appointment, minutes, listener);
		} catch (Exception e) {
			listener.appointmentNotExtended(e);
		}
	}

	/**
	 * Asks the backing service directly, bypassing the cache, for what lies between 15 s after the
	 * current end and the requested end, then shrinks the extension to the gap before the first()
	 * of any appointments found. Example: end 10:00, minutes 30, next appointment at 10:20 gives
	 * the window 10:00:15 to 10:30 and increment (20 min in ms) / 60000 = 20. With minutes 0 or
	 * negative the window end precedes its start, Joda's Interval constructor throws
	 * IllegalArgumentException, and extend reports it through appointmentNotExtended.
	 */
	private void extendPrivate(final Appointment appointment, final int minutes,
			final ExtendAppointmentResultListener listener) {
		int offset = 15;
		final long availableStartMillis = appointment.getEnd().plusSeconds(offset).getMillis();
		final long requestedEndMillis = appointment.getEnd().plusMinutes(minutes).getMillis();
		
		Interval interval = new Interval(availableStartMillis, requestedEndMillis);
		
		backing.retrieve(interval, new RetrievedAppointmentsResultListener() {
			
			@Override
			public void appointmentsRetrieved(Appointments retrievedAppointments) {
				
				int increment = minutes;
				if (!retrievedAppointments.isEmpty()) {
					// Integer division truncates, so a next appointment 90 s after the current end
					// yields an increment of 1.
					increment = (int)((retrievedAppointments.first().getStart().getMillis() - appointment.getEnd().getMillis())/ DateTimeConstants.MILLIS_PER_MINUTE);
				}
				
				backing.extend(appointment, increment, new ExtendAppointmentResultListener() {
					
					@Override
					public void appointmentExtended(Appointment updatedAppointment) {
						CachedCalendarService.this.invalidate();
						listener.appointmentExtended(updatedAppointment);
					}
					
					@Override
					public void appointmentNotExtended(Exception e) {
						CachedCalendarService.this.invalidate();
						listener.appointmentNotExtended(e);
					}
				});
			}
			
			@Override
			public void appointmentsNotRetrieved(Exception exception) {
				// A failed lookup also clears the cache and reports the failure without calling
				// backing.extend.
				CachedCalendarService.this.invalidate();
				listener.appointmentNotExtended(exception);
			}
		});
		
	}

    private void endPrivate(final Appointment appointment, final EndAppointmentResultListener listener) {
        backing.end(appointment, new EndAppointmentResultListener() {

            @Override
            public void appointmentNotEnded(Exception exception) {
                CachedCalendarService.this.invalidate();
                listener.appointmentNotEnded(exception);
            }

            @Override
            public void appointmentEnded(Appointment endedAppointment) {
                CachedCalendarService.this.invalidate();
                listener.appointmentEnded(endedAppointment);
            }
        });
    }

    private void cancelPrivate(final Appointment appointment, final DeleteAppointmentResultListener listener) {
        backing.cancel(appointment, new DeleteAppointmentResultListener() {

            @Override
            public void appointmentNotDeleted(Exception exception) {
                CachedCalendarService.this.invalidate();
                listener.appointmentNotDeleted(exception);
            }

            @Override
            public void appointmentDeleted(Appointment deletedAppointment) {
                CachedCalendarService.this.invalidate();
                listener.appointmentDeleted(deletedAppointment);
            }
        });
    }

    /*
     * This should not change state
     */
    public CalendarService getBacking() {
        // Calls made on the returned service skip both the cache and its clearing.
        return backing;
    }
}
