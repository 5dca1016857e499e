/*
 * Android implementation of the statistics host, configured through chained with-setters for
 * preferences, calendar service and context; the methods use these fields without null checks, so
 * each one a method needs must be set first. Appointment retrieval and email are handed to the
 * calendar service. Files go into a "visneto_statistics" directory on external storage, and the
 * file methods return the absolute path written.
 */
package se.dorvavik.visneto.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.joda.time.Interval;

import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.CalendarService;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import se.dorvavik.visneto.service.SendEmailResultListener;

public class StatisticsAdapterImpl implements StatisticsAdapter {

    private SharedPreferences prefs;
    private CalendarService service;
    private Context context;

    public StatisticsAdapterImpl withPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
        return this;
    }

    public StatisticsAdapterImpl withService(CalendarService service) {
        this.service = service;
        return this;
    }

    public StatisticsAdapterImpl withContext(Context context) {
        this.context = context;
        return this;
    }

    @Override
    public void getAppointments(Interval interval, RetrievedAppointmentsResultListener listener) {
        service.retrieve(interval, listener);
    }

    @Override
    public String getRoomName() {
        // When connected to admin, the room name is the "display_name" preference, or "" if it is
        // unset; otherwise the service's name, where "" + turns a null into the text "null".
        if (Util.isConnectedToAdmin(context)) {
            return prefs.getString("display_name", "");
        }
        return "" + service.getRoomName();
    }

    @Override
    public String createTextFile(String fileName, String fileText) {

        Writer writer = null;

        try {

            File dir = new File(Environment.getExternalStorageDirectory(), "visneto_statistics");

            // The result of mkdirs is ignored; if the directory cannot be made, the
            // FileOutputStream constructor fails and the IOException branch handles it.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, fileName);
            FileOutputStream output = new FileOutputStream(file);

            writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
            writer.append(fileText);
            writer.flush();
            // The finally block closes the writer again; closing an already closed writer has no
            // effect.
            writer.close();

            return file.getAbsolutePath();

        } catch (IOException e) {

            // On failure the error message is shown as a toast and the method falls through to
            // return "".
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

        } finally {

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }

        // An empty path is how callers learn that nothing was written.
        return "";
    }

    @Override
    public String createExcelFile(String fileName, Workbook workbook) {

        FileOutputStream output = null;

        try {

            File dir = new File(Environment.getExternalStorageDirectory(), "visneto_statistics");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, fileName);
            output = new FileOutputStream(file);

            workbook.write(output);

            return file.getAbsolutePath();

        } catch (Exception e) {

            // Any failure, runtime exceptions included, is written to fileName + "_err.txt", and
            // that file's path is returned; a null message is written as the text "null".
            return createTextFile(fileName + "_err.txt", e.getMessage());

        } finally {

            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public Workbook readExcelTemplate(int id) {

        // The raw resource is parsed as a binary .xls workbook; a read failure returns null.
        InputStream inputStream = context.getResources().openRawResource(id);

        try {
            return new HSSFWorkbook(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void sendEmail(VisnetoEmailMessage message) {
        // Both result callbacks are empty, so callers never learn whether the email was sent.
        service.sendEmail(message, new SendEmailResultListener() {
            @Override
            public void emailSent(VisnetoEmailMessage message) {
            }

            @Override
            public void emailNotSent(Exception e) {
            }
        });
    }

    /**
     * True only for MEDIA_MOUNTED_READ_ONLY; isExternalStorageAvailable is true only for
     * MEDIA_MOUNTED, which means mounted for reading and writing.
     */
    public static boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

}
