/*
 * Wraps HTTPS calls to Google's device-code sign-in and calendar endpoints: verification, token
 * polling and refresh, calendar and event listing, and inserting, ending, extending and deleting
 * events, plus free/busy queries. Each request method checks its arguments, opens an
 * HttpsURLConnection to a URL from GoogleUrlBuilder, and sends an Authorization header built from
 * the token's type and access token. Where needed it writes a JSON body, reads the reply into one
 * string via getJSONStringFromReader, and wraps the parsed JSONObject, a non-200 status code or
 * the caught exception in a GoogleApiNetResult instead of throwing. Ending and extending an event
 * take two steps: a GET fetches the stored event, its start and end are rewritten, and the result
 * is sent back with a PUT. The only shared state is the cancel flag, which stops the pollToken
 * loop.
 */
package se.dorvavik.visneto.service.google;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.Util;

public class GoogleApiNet {

    /**
     * Volatile so that cancel() called on another thread is seen by the pollToken loop. pollToken
     * resets it to false when it starts, so a cancel made before polling begins has no effect.
     */
    private volatile boolean isCancelled = false;

    public boolean isValid(Context context) {
        // Only reports whether a network is available; it says nothing about token validity or
        // whether the server can be reached.
        return Util.isNetworkAvailable(context);
    }

    public void cancel() {
        isCancelled = true;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public GoogleApiNetResult getVerificationDetails() {
        HttpsURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        try {
            // Sends a POST with no body. An HTTP error status makes getInputStream throw, so
            // failures reach the catch and come back as an exception result.
            URL url = new URL(GoogleUrlBuilder.getVerificationUrl());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            return GoogleApiNetResult.of(new JSONObject(getJSONStringFromReader(bufferedReader)));
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            // Runs on every path, including early returns from the try. Close errors are swallowed
            // so they cannot replace the result already chosen.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public GoogleApiNetResult pollToken(String deviceCode, int retryTime, int maxRetries) {
        // retryTime is the pause in milliseconds passed to Thread.sleep, and zero is allowed.
        // maxRetries must be at least 1, or the loop would never send a request.
        if (deviceCode == null || deviceCode.isEmpty() || retryTime < 0 || maxRetries <= 0) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Incorrect deviceCode or retryTime or maxRetries out of range!"));

        }
        try {
            URL url = new URL(GoogleUrlBuilder.getCreateTokenUrl(deviceCode));
            int retry = 0;
            // Clears any earlier cancel so each new poll starts live; cancel() must come after
            // this point to take effect.
            isCancelled = false;
            // An empty string means no usable reply yet, and it keeps the loop running.
            String responseJSON = "";

            // retry is compared before it is incremented, so maxRetries 3 lets retry 0, 1 and 2
            // pass, giving three attempts. The loop also stops at the first non-empty body or when
            // cancelled.
            while (!isCancelled && responseJSON.isEmpty() && retry++ < maxRetries) {
                HttpsURLConnection urlConnection = null;
                BufferedReader bufferedReader = null;
                try {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");

                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    responseJSON = getJSONStringFromReader(bufferedReader);
                } catch (Exception e) {
                    //ignore Exception until maxRetries or responseJSON != ""
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }
                // Sleeps after every attempt, including a successful one, so a reply is returned
                // only after a further retryTime wait. An interrupt here throws
                // InterruptedException, which the outer catch turns into a failure result.
                Thread.sleep(retryTime);
            }
            // If every attempt failed or the poll was cancelled, responseJSON is still empty, and
            // parsing it throws a JSONException that is returned as the failure.
            return GoogleApiNetResult.of(new JSONObject(responseJSON));
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        }
    }

    public GoogleApiNetResult getCalendarList(GoogleToken token) {
        // Rejects a missing or invalid token before any network work; isValid is defined on
        // GoogleToken.
        if (token == null || !token.isValid()) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Token is invalid!"));
        }
        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;
        String response;

        try {
            URL url = new URL(GoogleUrlBuilder.getCalendarListUrl());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Header value is the token type and the access token joined by one space.
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            response = getJSONStringFromReader(in);
            return GoogleApiNetResult.of(new JSONObject(response));
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public GoogleApiNetResult insertEvent(GoogleToken token, String calendarID, Appointment appointment) {
        // All three arguments are required; an empty calendar ID is rejected like a null one.
        if (token == null || !token.isValid() || calendarID == null || calendarID.isEmpty() || appointment == null) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Token, id or appointment is invalid!"));
        }
        HttpsURLConnection urlConnection = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        String response;

        try {
            URL url = new URL(GoogleUrlBuilder.getInsertEventUrl(calendarID));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Must be set before getOutputStream, which is what lets this request carry a body.
            urlConnection.setDoOutput(true);

            // The JSON is built before the output stream is opened, so a JSONException here fails
            // the call before any body is sent.
            JSONObject jsonEvent = createJsonEventFromAppointment(appointment);
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), Configuration.getCharacterEncoding()));
            out.write(jsonEvent.toString());
            out.flush();

            // Reading the status code completes the request after the body is flushed. Only 200
            // counts as success; any other code is returned as a bare status result without
            // reading a body.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                response = getJSONStringFromReader(in);
                return GoogleApiNetResult.of(new JSONObject(response));
            } else {
                return GoogleApiNetResult.of(urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            // The writer is closed last, after the connection is disconnected; errors from either
            // step are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public GoogleApiNetResult getRefreshedToken(String refreshToken) {
        // Only the refresh token is checked here; it goes into the URL, and the POST carries no
        // body.
        if (refreshToken == null || refreshToken.isEmpty()) {
            return GoogleApiNetResult.of(new IllegalArgumentException("RefreshToken is invalid!"));
        }

        HttpsURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(GoogleUrlBuilder.getRefreshTokenUrl(refreshToken));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String response = getJSONStringFromReader(bufferedReader);
            return GoogleApiNetResult.of(new JSONObject(response));
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public GoogleApiNetResult getAppointments(GoogleToken token, String calendarID, Interval interval) {

        // The interval is passed to GoogleUrlBuilder, which places it in the query URL; a null
        // interval is refused up front.
        if (token == null || !token.isValid() || calendarID == null || calendarID.isEmpty() || interval == null) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Token, id or interval is invalid!"));
        }

        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;
        String response;

        try {
            URL url = new URL(GoogleUrlBuilder.getAppointmentsUrl(calendarID, interval));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            response = getJSONStringFromReader(in);
            return GoogleApiNetResult.of(new JSONObject(response));
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    //does not check validity of token, throws IOException and JSONException.
    private JSONObject createEndEvent(GoogleToken token, String calendarID, Appointment appointment) throws IOException, JSONException {
        // Fetches the stored event with a GET, sets its end to the current time, and returns the
        // changed object for endEvent to PUT. Any IO or JSON error goes to the caller; endEvent
        // catches it.
        HttpsURLConnection urlConnection = null;

        BufferedReader in = null;
        String appointmentString;

        JSONObject event;
        try {
            URL url = new URL(GoogleUrlBuilder.getEventUrl(calendarID, appointment.getId()));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());

            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            appointmentString = getJSONStringFromReader(in);
            event = new JSONObject(appointmentString);

            JSONObject end = new JSONObject();
            // Throws JSONException if the stored event has no start object.
            JSONObject start = event.getJSONObject("start");

            DateTime now = DateTime.now();

            // The Joda DateTime is stored as an object; JSONObject writes it out through its
            // toString, which is an ISO-8601 timestamp with offset.
            end.put("dateTime", now);
            event.put("end", end);
            // A timed event keeps its original start, and putting it back changes nothing. An
            // event whose start has no dateTime, such as one keyed by date only, gets a new timed
            // start so that start and end both use dateTime.
            if (start.has("dateTime")) {
                event.put("start", start);
            } else {
                start = new JSONObject();
                // Midnight of today in the default time zone: ending at 14:30 gives a start of
                // 00:00 the same day and an end of 14:30.
                start.put("dateTime", now.withMillisOfDay(0));
                event.put("start", start);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return event;
    }

    public GoogleApiNetResult endEvent(GoogleToken token, String calendarID, Appointment appointment) {
        if (token == null || !token.isValid() || calendarID == null || calendarID.isEmpty() || appointment == null) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Token, id or appointment is invalid!"));
        }
        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;
        String appointmentString = null;

        BufferedWriter out = null;
        JSONObject endEvent;

        try {
            // The PUT connection is only set up here. Nothing is sent until its output stream is
            // opened, so the GET made inside createEndEvent finishes first on its own connection.
            URL url = new URL(GoogleUrlBuilder.getEventUrl(calendarID, appointment.getId()));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);

            // If the GET or the JSON edit fails, the exception skips the write and returns as a
            // failure result.
            endEvent = createEndEvent(token, calendarID, appointment);

            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), Configuration.getCharacterEncoding()));
            out.write(endEvent.toString());
            out.flush();

            // Only 200 is treated as success; the updated event from the reply is parsed and
            // returned.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                appointmentString = getJSONStringFromReader(in);
                return GoogleApiNetResult.of(new JSONObject(appointmentString));
            } else {
                return GoogleApiNetResult.of(urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public GoogleApiNetResult extendEvent(GoogleToken token, String calendarID, int duration, Appointment appointment) {
        // duration is not range-checked: a negative value moves the end earlier, and zero re-sends
        // the current end.
        if (token == null || !token.isValid() || calendarID == null || calendarID.isEmpty() || appointment == null) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Token, id or appointment is invalid!"));
        }
        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;
        String appointmentString;

        BufferedWriter out = null;
        JSONObject extendEvent;

        try {
            URL url = new URL(GoogleUrlBuilder.getEventUrl(calendarID, appointment.getId()));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);

            // Builds the new body from a fresh GET of the stored event, but the new end comes from
            // the local appointment, as worked in createExtendEvent.
            extendEvent = createExtendEvent(token, calendarID, duration, appointment);

            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), Configuration.getCharacterEncoding()));
            out.write(extendEvent.toString());
            out.flush();

            // A non-200 status returns only the code; the reply body is not read.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                appointmentString = getJSONStringFromReader(in);
                return GoogleApiNetResult.of(new JSONObject(appointmentString));
            } else {
                return GoogleApiNetResult.of(urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    //does not check validity of token, throws IOException and JSONException.
    private JSONObject createExtendEvent(GoogleToken token, String calendarID, int duration, Appointment appointment) throws IOException, JSONException {

        // Works like createEndEvent, but the new end is the appointment's end plus duration
        // minutes, not the current time.
        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;
        String appointmentString;

        JSONObject event;

        try {
            URL url = new URL(GoogleUrlBuilder.getEventUrl(calendarID, appointment.getId()));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());

            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            appointmentString = getJSONStringFromReader(in);
            event = new JSONObject(appointmentString);

            JSONObject end = new JSONObject();
            JSONObject start = event.getJSONObject("start");

            // Uses the end held by the local Appointment, not the end in the fetched event. For
            // example, an end of 10:00 with duration 15 gives 10:15.
            DateTime endTime = appointment.getEnd().plusMinutes(duration);

            end.put("dateTime", endTime);
            event.put("end", end);
            if (start.has("dateTime")) {
                event.put("start", start);
            } else {
                start = new JSONObject();
                // For an event without a timed start, the start becomes midnight of the new end's
                // day: a new end of 10:15 gives a start of 00:00 that day.
                start.put("dateTime", endTime.withMillisOfDay(0));
                event.put("start", start);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return event;
    }

    public GoogleApiNetResult deleteEvent(GoogleToken token, String calendarID, Appointment appointment) {
        if (token == null || !token.isValid() || calendarID == null || calendarID.isEmpty() || appointment == null) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Token, id or appointment is invalid!"));
        }
        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;

        try {
            URL url = new URL(GoogleUrlBuilder.getDeleteEventUrl(calendarID, appointment.getId()));
            urlConnection = (HttpsURLConnection) url.openConnection();
            // A DELETE with no body; the Content-Type header is set even though nothing is
            // written.
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");

            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // The raw reply string is passed on unparsed. It may be empty, since the reader helper
            // returns an empty string for a reply with no lines.
            return GoogleApiNetResult.onDeleteEvent(getJSONStringFromReader(in));
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    private JSONObject createJsonEventFromAppointment(Appointment appointment) throws JSONException {
        // Builds a minimal event with only start, end and summary; no calendar fields other than
        // these three are set.
        JSONObject event = new JSONObject();
        JSONObject start = new JSONObject();
        // Stored as DateTime objects and serialized through their toString at write time.
        start.put("dateTime", appointment.getStart());
        event.put("start", start);

        JSONObject end = new JSONObject();
        end.put("dateTime", appointment.getEnd());
        event.put("end", end);

        event.put("summary", appointment.getTitle());

        return event;
    }

    private String getJSONStringFromReader(BufferedReader bufferedReader) {
        try {
            // Reads every line and joins them with no separators. JSON allows raw line breaks only
            // as whitespace between tokens, so dropping them keeps the parsed value the same.
            String line = bufferedReader.readLine();
            StringBuilder sb = new StringBuilder();

            while (line != null) {
                sb.append(line);
                line = bufferedReader.readLine();
            }
            return sb.toString();
        } catch (Exception e) {
            // Any read error discards whatever was read and returns an empty string. Callers then
            // fail to parse it, or pollToken treats it as no reply and tries again.
            return "";
        }
    }

    public GoogleApiNetResult freeBusy(GoogleToken token, String calendarID, Appointment appointment) {
        // The appointment supplies the time window, and the calendar ID names the single calendar
        // to query.
        if (token == null || !token.isValid() || calendarID == null || calendarID.isEmpty() || appointment == null) {
            return GoogleApiNetResult.of(new IllegalArgumentException("Token, id or appointment is invalid!"));
        }
        HttpsURLConnection urlConnection = null;
        BufferedReader in = null;
        String responseString = null;

        BufferedWriter out = null;
        JSONObject body;
        try {
            URL url = new URL(GoogleUrlBuilder.getFreeBusyUrl());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);

            body = createFreeBusyBody(appointment, calendarID);

            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), Configuration.getCharacterEncoding()));
            out.write(body.toString());
            out.flush();

            // Only 200 is parsed as a free/busy reply; any other status is returned as a code.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                responseString = getJSONStringFromReader(in);
                return GoogleApiNetResult.of(new JSONObject(responseString));
            } else {
                return GoogleApiNetResult.of(urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            return GoogleApiNetResult.of(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    private JSONObject createFreeBusyBody(Appointment appointment, String calendarID) throws JSONException {
        JSONObject body = new JSONObject();
        // The window starts one minute after the appointment's start and ends at its end, so a
        // 10:00 to 11:00 appointment asks about 10:01 to 11:00.
        body.put("timeMin", appointment.getStart().plusMinutes(1));
        body.put("timeMax", appointment.getEnd());
        JSONArray jsonArray = new JSONArray();
        JSONObject item = new JSONObject();
        // The request lists exactly one calendar, in an items array holding one object with an id.
        item.put("id", calendarID);
        jsonArray.put(item);
        body.put("items", jsonArray);
        return body;
    }
}
