/*
 * Turns a room's appointments into statistics files: an Excel workbook filled from a bundled
 * template, or a CSV text file whose header is either fixed or read from that template. The
 * factory `of` builds the base file name, and each create method writes one row per appointment in
 * the same ten-column order. Each create method passes its result to the adapter, which writes the
 * file and returns a string. If any step throws, the exception is caught and an error text file
 * holding the exception message is written in its place.
 */
package se.dorvavik.visneto.statistics;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.joda.time.DateTime;
import org.joda.time.Interval;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.Appointment;
import se.dorvavik.visneto.common.Appointments;

class StatisticsFileGenerator {
    private final Appointments appointments;
    private final String filename;
    /**
     * Supplies the template workbook, the room name and file writing, and its return values are
     * what the create methods return.
     */
    private final StatisticsAdapter adapter;
    /**
     * Read once in the constructor, so every row of one generator carries the same room name.
     */
    private final String roomName;

    public static final String COMMA = ",";
    /**
     * Platform line separator, so CSV line endings follow the system the code runs on.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String DATE_FORMATTER = "yyyy-MM-dd";
    public static final String TIME_FORMATTER = "HH:mm";
    public static final String TIMESTAMP_FORMATTER = "yyyy-MM-dd HH:mm";
    /**
     * Marks whole-day appointments in the last column; other appointments get an empty string
     * there.
     */
    public static final String CHECKED = "X";

    public StatisticsFileGenerator(Appointments appointments, String filename, StatisticsAdapter adapter) {
        this.appointments = appointments;
        this.filename = filename;
        this.adapter = adapter;
        this.roomName = adapter.getRoomName();
    }

    /**
     * Base name has the form VisnetoStats_<room>_<start>_to_<end>, with both interval ends
     * formatted as yyyy-MM-dd; the extension is added later by each create method.
     */
    public static StatisticsFileGenerator of(Appointments appointments, Interval interval, StatisticsAdapter adapter) {
        String name = "VisnetoStats_" +
                adapter.getRoomName() + "_" +
                interval.getStart().toString(DATE_FORMATTER) + "_to_" +
                interval.getEnd().toString(DATE_FORMATTER);

        return new StatisticsFileGenerator(appointments, name, adapter);
    }

    public String createExcelFromTemplate() {
        try {
            Workbook workbook = adapter.readExcelTemplate(R.raw.statistics_template);
            // POI's getSheet returns null for a missing sheet, so a template without "Data" fails
            // only when the first row is created, which is then caught below; with no appointments
            // the loop never touches it.
            Sheet dataSheet = workbook.getSheet("Data");

            // Row 0 holds the template header, data starts at row 1
            int rowNum = 0;
            for (Appointment appointment : appointments)
                createExcelRow(dataSheet, ++rowNum, appointment);

            // Formulas are evaluated after all rows exist, so their cached results include the new
            // data. Both recalculation flags make a spreadsheet program recompute on opening,
            // including the "Summary" sheet.
            XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
            workbook.setForceFormulaRecalculation(true);
            workbook.getSheet("Summary").setForceFormulaRecalculation(true);

            return adapter.createExcelFile(filename + ".xls", workbook);
        } catch (Exception e) {
            // Excel and CSV failures both use this fixed name.
            return adapter.createTextFile("VisnetoStats_Error.txt", e.getMessage());
        }
    }

    /**
     * The header is fixed English text in the order that createCsvRow writes fields, so no
     * template is read.
     */
    public String createCsvFromTemplateWithoutExcel() {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("Room name");
            sb.append(COMMA);
            sb.append("Timestamp (YYYY-MM-DD HH:MM)");
            sb.append(COMMA);
            sb.append("Start date (YYYY-MM-DD)");
            sb.append(COMMA);
            sb.append("Start time (HH:MM)");
            sb.append(COMMA);
            sb.append("End date (YYYY-MM-DD)");
            sb.append(COMMA);
            sb.append("End time (HH:MM)");
            sb.append(COMMA);
            sb.append("Duration (min)");
            sb.append(COMMA);
            sb.append("Organizer");
            sb.append(COMMA);
            sb.append("Title");
            sb.append(COMMA);
            sb.append("Whole day");
            sb.append(LINE_SEPARATOR);

            for (Appointment appointment : appointments)
                createCsvRow(sb, appointment);


            return adapter.createTextFile(filename + ".csv", sb.toString());
        } catch (Exception e) {
            return adapter.createTextFile("VisnetoStats_Error.txt", e.getMessage());
        }
    }

    /**
     * Takes the header from the first ten cells of row 0 in the template's "Data" sheet. A missing
     * cell or a cell that is not text throws, and the catch block then writes the error file.
     */
    public String createCsvFromTemplate() {
        try {
            Workbook workbook = adapter.readExcelTemplate(R.raw.statistics_template);
            Sheet dataSheet = workbook.getSheet("Data");

            final StringBuilder sb = new StringBuilder();
            final Row row = dataSheet.getRow(0);
            sb.append(row.getCell(0).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(1).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(2).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(3).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(4).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(5).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(6).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(7).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(8).getStringCellValue());
            sb.append(COMMA);
            sb.append(row.getCell(9).getStringCellValue());
            sb.append(LINE_SEPARATOR);

            for (Appointment appointment : appointments)
                createCsvRow(sb, appointment);


            return adapter.createTextFile(filename + ".csv", sb.toString());
        } catch (Exception e) {
            return adapter.createTextFile("VisnetoStats_Error.txt", e.getMessage());
        }
    }

    /**
     * Only room name, organizer and title go through csvField; the date and time patterns cannot
     * produce commas or quotes.
     */
    private void createCsvRow(StringBuilder sb, Appointment appointment) {
        DateTime start = appointment.getStart();
        DateTime end = appointment.getEnd();

        // csvField passes null through, and StringBuilder appends a null String as the four
        // letters "null".
        sb.append(csvField(roomName));
        sb.append(COMMA);
        sb.append(start.toString(TIMESTAMP_FORMATTER));
        sb.append(COMMA);
        sb.append(start.toString(DATE_FORMATTER));
        sb.append(COMMA);
        sb.append(start.toString(TIME_FORMATTER));
        sb.append(COMMA);
        sb.append(end.toString(DATE_FORMATTER));
        sb.append(COMMA);
        sb.append(end.toString(TIME_FORMATTER));
        sb.append(COMMA);
        // Whole minutes only: getStandardMinutes drops leftover seconds, so 90 minutes 30 seconds
        // gives 90.
        sb.append(appointment.getDuration().getStandardMinutes());
        sb.append(COMMA);
        sb.append(csvField(appointment.getOrganizer()));
        sb.append(COMMA);
        sb.append(csvField(appointment.getTitle()));
        sb.append(COMMA);
        sb.append(appointment.isWholeDayAppointment() ? CHECKED : "");
        sb.append(LINE_SEPARATOR);
    }

    /**
     * A field with a comma, a quote or a line break is quoted, with its quotes doubled.
     */
    private static String csvField(String value) {
        // The (?s) flag lets '.' also match line breaks, so a value with a line break before its
        // comma still matches. For example, Team, "A" becomes "Team, ""A""".
        if (value != null && value.matches("(?s).*[,\"\r\n].*")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Unlike the CSV row, cell 1 holds a real date value and cell 6 a number (the minute count
     * widened to double), while columns 2 to 5 hold text.
     */
    private void createExcelRow(Sheet dataSheet, int rowNum, Appointment appointment) {
        final Row row = dataSheet.createRow(rowNum);
        DateTime start = appointment.getStart();
        DateTime end = appointment.getEnd();

        row.createCell(0).setCellValue(roomName);
        row.createCell(1).setCellValue(start.toDate());
        row.createCell(2).setCellValue(start.toString(DATE_FORMATTER));
        row.createCell(3).setCellValue(start.toString(TIME_FORMATTER));
        row.createCell(4).setCellValue(end.toString(DATE_FORMATTER));
        row.createCell(5).setCellValue(end.toString(TIME_FORMATTER));
        row.createCell(6).setCellValue(appointment.getDuration().getStandardMinutes());
        row.createCell(7).setCellValue(appointment.getOrganizer());
        row.createCell(8).setCellValue(appointment.getTitle());
        row.createCell(9).setCellValue(appointment.isWholeDayAppointment() ? CHECKED : "");
    }
}
