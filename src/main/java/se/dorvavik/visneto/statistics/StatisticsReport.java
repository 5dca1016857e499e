/*
 * Builds a statistics report and emails it. The caller sets the request and adapter through
 * chained setters, then calls composeAndSend. That call asks the adapter for the interval's
 * appointments. Through a callback it either emails the generated Excel and CSV files as
 * attachments or, if retrieval failed, emails the error message instead.
 */
package se.dorvavik.visneto.statistics;

import java.util.ArrayList;

import org.joda.time.Interval;

import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;

public class StatisticsReport {
    private StatisticsRequest request;
    private StatisticsAdapter adapter;

    public StatisticsReport withRequest(StatisticsRequest request) {
        this.request = request;
        return this;
    }

    public StatisticsReport withAdapter(StatisticsAdapter adapter){
        this.adapter = adapter;
        return this;
    }
    /**
     * Returns without sending and without any signal to the caller when the request, adapter,
     * interval or recipient is missing, or the recipient is empty.
     */
    public void composeAndSend() {
        if (request == null || adapter == null) return;

        final Interval interval = request.interval();
        if (interval == null) return;

        final String recipient = request.recipient();
        if (recipient == null || recipient.isEmpty()) return;

        // The interval and recipient are captured as final locals, so replacing the request before
        // the callback runs does not change this send.
        adapter.getAppointments(interval, new RetrievedAppointmentsResultListener() {
            @Override
            public void appointmentsRetrieved(Appointments appointments) {

                ArrayList<String> fileNames = createStatisticFiles(appointments, interval);

                adapter.sendEmail(new VisnetoEmailMessage()
                    .withSubject("Visneto statistics for " + adapter.getRoomName() + " from " + interval.getStart().toString(StatisticsFileGenerator.DATE_FORMATTER) + " to " + interval.getEnd().toString(StatisticsFileGenerator.DATE_FORMATTER))
                    .withBody("Best regards\n" + adapter.getRoomName())
                    .withAttachments(fileNames)
                    .addToRecipient(recipient));
            }

            @Override
            public void appointmentsNotRetrieved(Exception e){
                adapter.sendEmail(new VisnetoEmailMessage()
                    .withSubject("Visneto statistics for room " + adapter.getRoomName())
                    .withBody("Error when retrieving appointments " + e.getMessage())
                    .addToRecipient(recipient));
            }
        });
    }

    /**
     * The Excel file comes first, then the CSV. Either entry may name the error file if its
     * generation failed.
     */
    private ArrayList<String> createStatisticFiles(Appointments appointments, Interval interval){
        ArrayList<String> fileNames = new ArrayList<String>();
        StatisticsFileGenerator fileGenerator = StatisticsFileGenerator.of(appointments, interval, adapter);
        fileNames.add(fileGenerator.createExcelFromTemplate());
        fileNames.add(fileGenerator.createCsvFromTemplateWithoutExcel());
        return fileNames;
    }
}
