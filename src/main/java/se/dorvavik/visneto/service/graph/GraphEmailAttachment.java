/*
 * Turns a message's attachment paths into file-attachment entries for the mail request. Each entry
 * holds the file's base name and its contents as base64.
 */
package se.dorvavik.visneto.service.graph;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dorvavik.visneto.email.VisnetoEmailMessage;

class GraphEmailAttachment {

    /**
     * This type tag is serialized with every attachment so that each entry is read as a file
     * attachment.
     */
    @SerializedName("@odata.type")
    private String dataType = "#microsoft.graph.fileAttachment";

    @SerializedName("contentBytes")
    private String contentBytes;

    @SerializedName("name")
    private String name;


    public static List<GraphEmailAttachment> from(VisnetoEmailMessage msg) {
        // A null message or a missing or empty attachment list yields an empty list.
        // Arrays.asList() with no arguments returns a fixed-size list.
        if(msg == null || msg.attachments() == null || msg.attachments().isEmpty())
            return Arrays.asList();
        List<GraphEmailAttachment> attachments = new ArrayList<>();
        for (String path : msg.attachments()) {
            // Null or empty paths are skipped, so the result can be shorter than the input list.
            if (path == null || path.isEmpty())
                continue;
            attachments.add(from(path));
        }
        return attachments;
    }

    private static GraphEmailAttachment from(String path) {
        File file = new File(path);
        GraphEmailAttachment attachment = new GraphEmailAttachment();
        // Only the last path segment becomes the attachment name; for example, "/data/report.pdf"
        // gives "report.pdf".
        attachment.name = file.getName();
        attachment.contentBytes = getBase64FromPath(file);
        return attachment;
    }

    /**
     * Returns null when the file does not exist or reading it throws an IOException. In that case
     * the attachment is still added, with null contentBytes.
     */
    private static String getBase64FromPath(File file) {
        String base64 = null ;
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is the file length plus 100 bytes and is filled by one read call.
                // Only the number of bytes that read reports is encoded.
                byte bytes[] = new byte[(int) file.length() + 100];
                int read = fis.read(bytes);
                base64 = Base64.encodeToString(bytes, 0, read, Base64.DEFAULT);
            } catch (IOException e) {
                // Error while reading the file.
                // Let base64 be null.
            }
        }
        return base64;
    }
}
