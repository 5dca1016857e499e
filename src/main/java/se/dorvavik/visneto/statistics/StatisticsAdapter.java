/*
 * What the statistics code needs from its host: appointments for an interval, the room name,
 * writing text or Excel files and returning their paths, loading an Excel template by resource id,
 * and sending email.
 */
package se.dorvavik.visneto.statistics;

import org.apache.poi.ss.usermodel.Workbook;
import org.joda.time.Interval;

import se.dorvavik.visneto.email.VisnetoEmailMessage;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;

public interface StatisticsAdapter {

    void getAppointments(Interval interval, RetrievedAppointmentsResultListener listener);

    String getRoomName();

    String createTextFile(String fileName, String content);

    String createExcelFile(String fileName, Workbook workbook);

    Workbook readExcelTemplate(int id);

    void sendEmail(VisnetoEmailMessage message);

}
