/*
 * Implements the calendar service on top of the Graph client. Every server operation follows the
 * same steps: it refreshes the token held in the store, writes the refreshed token back, reads the
 * cached calendar details to get the calendar id, and then makes one or two asynchronous API
 * calls. The outcome reaches the caller only through the listener's success or failure method; the
 * msg text from failures is dropped and only the exception is passed on. The store is shared
 * state, so a token or calendar cached by one operation is what the next operation reads. The
 * nested callbacks set the call order: refresh first, then any lookup, then the operation itself.
 */
package se.dorvavik.visneto.service.graph;

import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.CreateAppointmentResultListener;
import se.dorvavik.visneto.service.DeleteAppointmentResultListener;
import se.dorvavik.visneto.service.EndAppointmentResultListener;
import se.dorvavik.visneto.service.ExtendAppointmentResultListener;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import se.dorvavik.visneto.service.SendEmailResultListener;

public class GraphCalendarService implements CalendarService {

    /**
     * Holds the token, the cached calendar details, the display name and the
     * advanced-identification flag; callbacks read it and write to it.
     */
    private final GraphStore store;
    private final GraphApi api;

    public GraphCalendarService(GraphStore store, GraphApi api) {
        this.store = store;
        this.api = api;
    }

    @Override
    public boolean isSendMailActivated() {
        // This method always returns true.
        return true;
    }

    @Override
    public String getRoomName() {
        // The room name is the store's display name, or the cached calendar's name if the display
        // name is empty, or "" if no calendar is cached either.
        GraphCalendar cal = store.getCalendarDetails();
        String roomName = store.getDisplayName();
        // For example, with an empty display name and a cached calendar named "Room A", the method
        // returns "Room A".
        if (roomName.isEmpty()) {
            roomName = cal == null ? "" : cal.getName();
        }
        return roomName;
    }

    @Override
    public void retrieve(final Interval interval, final RetrievedAppointmentsResultListener listener) {
        // The stored token is only the input to the refresh; every later call in this chain uses
        // the refreshed token.
        final GraphToken token = store.getToken();
        api.refreshToken(token, new GraphApiCallback<GraphToken>() {
            @Override
            public void onSuccess(final GraphToken refreshedToken) {
                // The refreshed token is stored before the next request so that the next operation
                // starts from it.
                store.storeToken(refreshedToken);
                // The cached calendar supplies the id to look the calendar up again, and it is the
                // fallback if that lookup fails.
                final GraphCalendar cal = store.getCalendarDetails();
                api.getCalendar(refreshedToken, cal.getId(), new GraphApiCallback<GraphCalendar>() {
                    @Override
                    public void onSuccess(GraphCalendar calendar) {
                        // The fresh calendar details replace the cache before the events are
                        // fetched, so the events query uses the newly returned id.
                        store.storeCalendarDetails(calendar);
                        getEvents(calendar, refreshedToken, interval, listener);
                    }

                    @Override
                    public void onFailure(String msg, Exception e) {
                        // In advanced identification mode a failed calendar lookup is not fatal:
                        // events are still fetched with the cached calendar. Otherwise the failure
                        // goes to the listener and no events are requested.
                        if (store.isAdvancedIdentification()) {
                            getEvents(cal, refreshedToken, interval, listener);
                        } else {
                            listener.appointmentsNotRetrieved(e);
                        }
                    }
                });

            }

            @Override
            public void onFailure(String msg, Exception e) {
                listener.appointmentsNotRetrieved(e);
            }
        });
    }

    /**
     * Requests the events that fall in the interval for the given calendar and converts each one
     * to an Appointment for the listener. It is shared by both paths of retrieve.
     */
    private void getEvents(final GraphCalendar calendar, final GraphToken token, final Interval interval,
                           final RetrievedAppointmentsResultListener listener) {
        api.getEvents(token, calendar.getId(), interval, new GraphApiCallback<GraphEvents>() {
            @Override
            public void onSuccess(GraphEvents response) {
                listener.appointmentsRetrieved(response.toAppointments());
            }

            @Override
            public void onFailure(String msg, Exception e) {
                listener.appointmentsNotRetrieved(e);
            }
        });
    }

    @Override
    public void create(final Appointment createdAppointment, final CreateAppointmentResultListener listener) {
        final GraphToken token = store.getToken();
        api.refreshToken(token, new GraphApiCallback<GraphToken>() {
            @Override
            public void onSuccess(final GraphToken refreshedToken) {
                store.storeToken(refreshedToken);
                final GraphCalendar calendar = store.getCalendarDetails();
                // The query window starts one minute after the appointment's start. For a
                // 10:00–11:00 appointment the window is 10:01–11:00.
                api.getEvents(refreshedToken, calendar.getId(),
                        new Interval(createdAppointment.getStart().plusMinutes(1), createdAppointment.getEnd()),
                        new GraphApiCallback<GraphEvents>() {
                            @Override
                            public void onSuccess(GraphEvents graphEvents) {
                                // An empty result means the slot is free. Any event found makes
                                // create refuse with "Double booking not allowed" and skip the
                                // create call.
                                if(graphEvents.isEmpty()) {
                                    api.createEvent(refreshedToken, calendar.getId(), GraphEvent.from(createdAppointment),
                                            new GraphApiCallback<GraphEvent>() {
                                                @Override
                                                public void onSuccess(GraphEvent event) {
                                                    // The listener receives the event as the server
                                                    // returned it, converted back to an Appointment, not
                                                    // the appointment that was passed in.
                                                    listener.appointmentCreated(event.toAppointment());
                                                }
                                                @Override
                                                public void onFailure(String msg, Exception e) {
                                                    listener.appointmentNotCreated(e);
                                                }
                                            });
                                } else {
                                    listener.appointmentNotCreated(new Exception("Double booking not allowed"));
                                }
                            }

                            @Override
                            public void onFailure(String msg, Exception e) {
                                listener.appointmentNotCreated(e);
                            }
                        });
            }

            @Override
            public void onFailure(String msg, Exception e) {
                listener.appointmentNotCreated(e);
            }
        });
    }

    @Override
    public void cancel(final Appointment deletedAppointment, final DeleteAppointmentResultListener listener) {
        api.refreshToken(store.getToken(), new GraphApiCallback<GraphToken>() {
            @Override
            public void onSuccess(GraphToken refreshedToken) {
                store.storeToken(refreshedToken);
                final GraphCalendar calendar = store.getCalendarDetails();
                api.deleteEvent(refreshedToken, calendar.getId(), GraphEvent.from(deletedAppointment),
                        new GraphApiCallback<GraphEvent>() {
                            @Override
                            public void onSuccess(GraphEvent graphEvent) {
                                // The reported appointment comes from the event in the response,
                                // so its id and times are the server's.
                                listener.appointmentDeleted(graphEvent.toAppointment());
                            }

                            @Override
                            public void onFailure(String msg, Exception e) {
                                listener.appointmentNotDeleted(e);
                            }
                        });
            }

            @Override
            public void onFailure(String msg, Exception e) {
                listener.appointmentNotDeleted(e);
            }
        });
    }

    @Override
    public void end(final Appointment endedAppointment, final EndAppointmentResultListener listener) {
        api.refreshToken(store.getToken(), new GraphApiCallback<GraphToken>() {
            @Override
            public void onSuccess(GraphToken refreshedToken) {
                store.storeToken(refreshedToken);
                final GraphCalendar calendar = store.getCalendarDetails();
                api.endEvent(refreshedToken, calendar.getId(), GraphEvent.from(endedAppointment),
                        new GraphApiCallback<GraphEvent>() {
                            @Override
                            public void onSuccess(GraphEvent graphEvent) {
                                listener.appointmentEnded(graphEvent.toAppointment());
                            }

                            @Override
                            public void onFailure(String msg, Exception e) {
                                listener.appointmentNotEnded(e);
                            }
                        });
            }

            @Override
            public void onFailure(String msg, Exception e) {
                listener.appointmentNotEnded(e);
            }
        });
    }

    @Override
    public void sendEmail(final VisnetoEmailMessage msg, final SendEmailResultListener listener) {
        api.refreshToken(store.getToken(), new GraphApiCallback<GraphToken>() {
            @Override
            public void onSuccess(GraphToken refreshedToken) {
                store.storeToken(refreshedToken);
                // Building the email reads every attachment path from disk and base64-encodes it,
                // so file I/O happens here, inside the refresh callback.
                GraphEmail email = GraphEmail.from(msg);
                api.sendEmail(refreshedToken, store.getCalendarDetails().getId(), email,
                        new GraphApiCallback<GraphEmail>() {
                            @Override
                            public void onSuccess(GraphEmail response) {
                                // On success the listener gets the original message; the response
                                // body is ignored.
                                listener.emailSent(msg);
                            }

                            @Override
                            public void onFailure(String msg, Exception e) {
                                // Before the listener is told, the error is printed to standard
                                // output and its stack trace to standard error.
                                System.out.println(e.getMessage());
                                e.printStackTrace();
                                listener.emailNotSent(e);
                            }
                        });
            }

            @Override
            public void onFailure(String msg, Exception e) {
                listener.emailNotSent(e);
            }
        });
    }

    @Override
    public void extend(final Appointment appointment, final int minutes, final ExtendAppointmentResultListener listener) {
        api.refreshToken(store.getToken(), new GraphApiCallback<GraphToken>() {
            @Override
            public void onSuccess(GraphToken refreshedToken) {
                store.storeToken(refreshedToken);
                final GraphCalendar calendar = store.getCalendarDetails();
                api.extendEvent(refreshedToken, calendar.getId(), minutes, GraphEvent.from(appointment),
                        new GraphApiCallback<GraphEvent>() {
                            @Override
                            public void onSuccess(GraphEvent event) {
                                listener.appointmentExtended(event.toAppointment());
                            }

                            @Override
                            public void onFailure(String msg, Exception e) {
                                listener.appointmentNotExtended(e);
                            }
                        });
            }

            @Override
            public void onFailure(String msg, Exception e) {
                listener.appointmentNotExtended(e);
            }
        });
    }

}
