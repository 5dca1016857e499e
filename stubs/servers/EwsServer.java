// Stand-in for an Exchange server's web services (EWS SOAP over plain http): room calendars and
// sent mail kept in memory, and answers to the operations the app sends (GetFolder, FindItem with
// a CalendarView, GetUserAvailability, CreateItem for appointments and mail, CreateAttachment,
// SendItem, GetItem, UpdateItem, DeleteItem, ResolveNames) with what the EWS API reads from them.
// Users sign in with Basic authentication; a user may open its own mailbox, those it is a
// delegate of, and any mailbox by impersonation when it may impersonate.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EwsServer extends StubServer {
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    /** A calendar item or a mail message. */
    public static class Item {
        public String id = UUID.randomUUID().toString();
        public String subject = "";
        public String body = "";
        public String location = "";
        public String organizer = "";
        public DateTime start;
        public DateTime end;
        public final List<String> recipients = new ArrayList<>();
        /** Attachment file names. */
        public final List<String> attachments = new ArrayList<>();
        String mailbox;
    }

    /** The password of each user. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** The display name of each mailbox address. */
    public final Map<String, String> mailboxes = new ConcurrentHashMap<>();
    /** The calendar items of each mailbox. */
    public final Map<String, List<Item>> calendars = new ConcurrentHashMap<>();
    /** The mailboxes each user may open besides its own. */
    public final Map<String, Set<String>> delegates = new ConcurrentHashMap<>();
    /** The users that may impersonate any mailbox. */
    public final Set<String> impersonators = ConcurrentHashMap.newKeySet();
    /** The messages sent, each with the sending user as organizer. */
    public final List<Item> sentMail = new CopyOnWriteArrayList<>();

    private final Map<String, Item> drafts = new ConcurrentHashMap<>();

    public EwsServer() throws IOException {
        super();
    }

    private EwsServer(int port) throws IOException {
        super(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /**
     * Serves on the given port with one user that may open the mailbox room1@company.example,
     * for the exchange/ console programs: EwsServer PORT USER PASSWORD
     */
    public static void main(String[] args) throws IOException {
        EwsServer server = new EwsServer(Integer.parseInt(args[0]));
        server.users.put(args[1], args[2]);
        server.addMailbox("room1@company.example", "Room 1");
        server.delegates.put(args[1], Set.of("room1@company.example"));
        System.out.println("Exchange stand-in at " + server.url() + "/EWS/Exchange.asmx");
    }

    public void addMailbox(String address, String name) {
        mailboxes.put(address, name);
        calendars.put(address, new CopyOnWriteArrayList<>());
    }

    public Item addAppointment(String mailbox, DateTime start, DateTime end, String subject, String organizer) {
        Item item = new Item();
        item.mailbox = mailbox;
        item.start = start;
        item.end = end;
        item.subject = subject;
        item.organizer = organizer;
        calendars.get(mailbox).add(item);
        return item;
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String utc(DateTime time) {
        return time.toDateTime(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    private static Element child(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String localName) {
        Element element = child(parent, localName);
        return element == null ? null : element.getTextContent();
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    @Override
    protected void handle(HttpExchange exchange, String body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(users.get(credentials[0]))) {
                user = credentials[0];
            }
        }
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EWS\"");
            send(exchange, 401, "text/plain", "");
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element header = child(envelope, "Header");
        Element request = null;
        for (Node node = child(envelope, "Body").getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                request = (Element) node;
            }
        }
        String operation = request.getLocalName();
        String actingAs = user;
        Element impersonation = header == null ? null : child(header, "ExchangeImpersonation");
        if (impersonation != null) {
            if (!impersonators.contains(user)) {
                send(exchange, 500, "text/xml", fault("ErrorImpersonateUserDenied", "The account does not have permission to impersonate the requested user."));
                return;
            }
            actingAs = text(impersonation, "ConnectingSID").trim();
        }
        String answer;
        switch (operation) {
            case "ResolveNames":
                answer = resolveNames(request);
                break;
            case "GetUserAvailabilityRequest":
                answer = availability(request);
                break;
            case "GetFolder":
            case "FindItem":
            case "CreateItem":
            case "GetItem":
            case "UpdateItem":
            case "DeleteItem":
            case "CreateAttachment":
            case "SendItem":
                answer = items(operation, request, user, actingAs);
                break;
            default:
                // Any operation not listed above gets an ErrorInvalidRequest response message from
                // this stub, which Exchange would serve.
                answer = message(operation, "ErrorInvalidRequest", "Not served by the stand-in", "");
        }
        send(exchange, 200, "text/xml; charset=utf-8", answer);
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Header><h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"1\" MajorBuildNumber=\"218\" MinorBuildNumber=\"15\""
                + " Version=\"Exchange2010_SP1\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String fault(String code, String text) {
        return envelope("<s:Fault><faultcode xmlns:a=\"" + TYPES + "\">a:" + code + "</faultcode><faultstring xml:lang=\"en-US\">" + xml(text)
                + "</faultstring><detail><e:ResponseCode xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">" + code
                + "</e:ResponseCode><e:Message xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">" + xml(text)
                + "</e:Message></detail></s:Fault>");
    }

    /** One response message of an operation: success when code is NoError. */
    private static String message(String operation, String code, String text, String content) {
        String name = operation + "ResponseMessage";
        String head = code.equals("NoError") ? "<m:" + name + " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                : "<m:" + name + " ResponseClass=\"Error\"><m:MessageText>" + xml(text) + "</m:MessageText><m:ResponseCode>" + code
                + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>";
        return envelope("<m:" + operation + "Response xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\""
                + TYPES + "\"><m:ResponseMessages>" + head + content + "</m:" + name + "></m:ResponseMessages></m:" + operation + "Response>");
    }

    private String resolveNames(Element request) {
        String address = text(request, "UnresolvedEntry").replaceFirst("(?i)^smtp:", "");
        String name = mailboxes.get(address);
        if (name == null) {
            // The lookup only matches a mailbox address exactly, after an optional smtp: prefix is
            // dropped. Exchange's ResolveNames also matches partial names and display names, and
            // can return several candidates.
            return message("ResolveNames", "ErrorNameResolutionNoResults", "No results were found.", "");
        }
        return message("ResolveNames", "NoError", "", "<m:ResolutionSet TotalItemsInView=\"1\" IncludesLastItemInRange=\"true\"><t:Resolution>"
                + "<t:Mailbox><t:Name>" + xml(name) + "</t:Name><t:EmailAddress>" + xml(address) + "</t:EmailAddress>"
                + "<t:RoutingType>SMTP</t:RoutingType><t:MailboxType>Mailbox</t:MailboxType></t:Mailbox></t:Resolution></m:ResolutionSet>");
    }

    private String availability(Element request) {
        // Times in the request and the answer are local to the request's time zone
        DateTimeZone zone = DateTimeZone.forOffsetMillis(-Integer.parseInt(text(request, "Bias")) * 60000);
        Element window = child(request, "TimeWindow");
        DateTime from = new DateTime(text(window, "StartTime"), zone);
        DateTime to = new DateTime(text(window, "EndTime"), zone);
        StringBuilder responses = new StringBuilder();
        for (Element mailbox : children(request, "MailboxData")) {
            List<Item> calendar = calendars.get(text(mailbox, "Address"));
            if (calendar == null) {
                responses.append("<FreeBusyResponse><ResponseMessage ResponseClass=\"Error\"><MessageText>Unknown mailbox</MessageText>"
                        + "<ResponseCode>ErrorMailRecipientNotFound</ResponseCode><DescriptiveLinkKey>0</DescriptiveLinkKey></ResponseMessage></FreeBusyResponse>");
                continue;
            }
            responses.append("<FreeBusyResponse><ResponseMessage ResponseClass=\"Success\"><ResponseCode>NoError</ResponseCode></ResponseMessage>"
                    + "<FreeBusyView><FreeBusyViewType xmlns=\"" + TYPES + "\">Detailed</FreeBusyViewType><CalendarEventArray xmlns=\"" + TYPES + "\">");
            for (Item item : calendar) {
                if (item.start.isBefore(to) && item.end.isAfter(from)) {
                    // Every overlapping appointment is reported with BusyType Busy. Exchange
                    // reports each appointment's own free/busy status, and in the Detailed view
                    // also adds event details that this stub leaves out.
                    responses.append("<CalendarEvent><StartTime>").append(item.start.withZone(zone).toString("yyyy-MM-dd'T'HH:mm:ss"))
                            .append("</StartTime><EndTime>").append(item.end.withZone(zone).toString("yyyy-MM-dd'T'HH:mm:ss"))
                            .append("</EndTime><BusyType>Busy</BusyType></CalendarEvent>");
                }
            }
            responses.append("</CalendarEventArray></FreeBusyView></FreeBusyResponse>");
        }
        return envelope("<GetUserAvailabilityResponse xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
                + "<FreeBusyResponseArray>" + responses + "</FreeBusyResponseArray></GetUserAvailabilityResponse>");
    }

    private boolean mayOpen(String user, String actingAs, String mailbox) {
        return mailbox.equals(actingAs) || (user.equals(actingAs) && delegates.getOrDefault(user, Set.of()).contains(mailbox));
    }

    private static String calendarItem(Item item) {
        // The ChangeKey is always 1 here. Exchange issues a new change key on each change to an
        // item.
        return "<t:CalendarItem><t:ItemId Id=\"" + item.id + "\" ChangeKey=\"1\"/><t:Subject>" + xml(item.subject) + "</t:Subject>"
                + "<t:Start>" + utc(item.start) + "</t:Start><t:End>" + utc(item.end) + "</t:End>"
                + "<t:Duration>" + new Period(item.start, item.end) + "</t:Duration><t:IsAllDayEvent>false</t:IsAllDayEvent>"
                + "<t:Location>" + xml(item.location) + "</t:Location><t:Organizer><t:Mailbox><t:Name>" + xml(item.organizer)
                + "</t:Name></t:Mailbox></t:Organizer></t:CalendarItem>";
    }

    private Item find(String id) {
        for (List<Item> calendar : calendars.values()) {
            for (Item item : calendar) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
        }
        return drafts.get(id);
    }

    /** The mailbox that a folder id names: a distinguished folder's mailbox, or the acting user's. */
    private static String folderMailbox(Element request, String actingAs) {
        Element folder = child(request, "DistinguishedFolderId");
        if (folder != null && child(folder, "EmailAddress") != null) {
            return text(folder, "EmailAddress");
        }
        Element folderId = child(request, "FolderId");
        return folderId != null ? folderId.getAttribute("Id").replaceFirst("^calendar:", "") : actingAs;
    }

    private String items(String operation, Element request, String user, String actingAs) {
        switch (operation) {
            case "GetFolder": {
                String mailbox = folderMailbox(request, actingAs);
                if (!calendars.containsKey(mailbox) || !mayOpen(user, actingAs, mailbox)) {
                    return message(operation, "ErrorAccessDenied", "Access is denied. Check credentials and try again.", "");
                }
                return message(operation, "NoError", "", "<m:Folders><t:CalendarFolder><t:FolderId Id=\"calendar:" + xml(mailbox)
                        + "\" ChangeKey=\"1\"/><t:DisplayName>Calendar</t:DisplayName><t:TotalCount>" + calendars.get(mailbox).size()
                        + "</t:TotalCount><t:ChildFolderCount>0</t:ChildFolderCount></t:CalendarFolder></m:Folders>");
            }
            case "FindItem": {
                String mailbox = folderMailbox(request, actingAs);
                if (!calendars.containsKey(mailbox) || !mayOpen(user, actingAs, mailbox)) {
                    return message(operation, "ErrorAccessDenied", "Access is denied. Check credentials and try again.", "");
                }
                Element view = child(request, "CalendarView");
                DateTime from = ISODateTimeFormat.dateTimeParser().parseDateTime(view.getAttribute("StartDate"));
                DateTime to = ISODateTimeFormat.dateTimeParser().parseDateTime(view.getAttribute("EndDate"));
                StringBuilder found = new StringBuilder();
                int count = 0;
                for (Item item : calendars.get(mailbox)) {
                    if (item.start.isBefore(to) && item.end.isAfter(from)) {
                        found.append(calendarItem(item));
                        count++;
                    }
                }
                // Every overlapping item is returned in one response, and MaxEntriesReturned on
                // the CalendarView is not read. Exchange honours that limit.
                return message(operation, "NoError", "", "<m:RootFolder TotalItemsInView=\"" + count
                        + "\" IncludesLastItemInRange=\"true\"><t:Items>" + found + "</t:Items></m:RootFolder>");
            }
            case "CreateItem": {
                Element calendarItem = child(request, "CalendarItem");
                Item item = new Item();
                if (calendarItem != null) {
                    String mailbox = folderMailbox(request, actingAs);
                    if (!calendars.containsKey(mailbox) || !mayOpen(user, actingAs, mailbox)) {
                        return message(operation, "ErrorAccessDenied", "Access is denied. Check credentials and try again.", "");
                    }
                    item.mailbox = mailbox;
                    item.subject = text(calendarItem, "Subject");
                    item.location = text(calendarItem, "Location");
                    item.start = new DateTime(text(calendarItem, "Start"));
                    item.end = new DateTime(text(calendarItem, "End"));
                    item.organizer = mailboxes.getOrDefault(actingAs, actingAs);
                    calendars.get(mailbox).add(item);
                    return message(operation, "NoError", "", "<m:Items><t:CalendarItem><t:ItemId Id=\"" + item.id
                            + "\" ChangeKey=\"1\"/></t:CalendarItem></m:Items>");
                }
                Element mail = child(request, "Message");
                item.subject = text(mail, "Subject");
                item.body = text(mail, "Body");
                item.organizer = actingAs;
                for (Element address : children(child(mail, "ToRecipients"), "EmailAddress")) {
                    item.recipients.add(address.getTextContent());
                }
                if ("SaveOnly".equals(request.getAttribute("MessageDisposition"))) {
                    drafts.put(item.id, item);
                } else {
                    sentMail.add(item);
                }
                return message(operation, "NoError", "", "<m:Items><t:Message><t:ItemId Id=\"" + item.id
                        + "\" ChangeKey=\"1\"/></t:Message></m:Items>");
            }
            case "CreateAttachment": {
                Item draft = drafts.get(child(request, "ParentItemId").getAttribute("Id"));
                StringBuilder attached = new StringBuilder();
                for (Element attachment : children(request, "FileAttachment")) {
                    draft.attachments.add(text(attachment, "Name"));
                    attached.append("<t:FileAttachment><t:AttachmentId Id=\"").append(UUID.randomUUID()).append("\" RootItemId=\"")
                            .append(draft.id).append("\" RootItemChangeKey=\"2\"/></t:FileAttachment>");
                }
                return message(operation, "NoError", "", "<m:Attachments>" + attached + "</m:Attachments>");
            }
            case "SendItem": {
                Item draft = drafts.remove(child(request, "ItemId").getAttribute("Id"));
                if (draft == null) {
                    return message(operation, "ErrorItemNotFound", "The specified object was not found in the store.", "");
                }
                sentMail.add(draft);
                return message(operation, "NoError", "", "");
            }
            default: {
                Item item = find(child(request, "ItemId").getAttribute("Id"));
                if (item == null || item.mailbox == null || !mayOpen(user, actingAs, item.mailbox)) {
                    return message(operation, "ErrorItemNotFound", "The specified object was not found in the store.", "");
                }
                if (operation.equals("DeleteItem")) {
                    // The delete ignores the request's DeleteType and cancellation settings. The
                    // item is simply dropped from its calendar.
                    calendars.get(item.mailbox).remove(item);
                    return message(operation, "NoError", "", "");
                }
                if (operation.equals("UpdateItem")) {
                    // Only a new End is applied. Every other field update in the request is
                    // ignored, whereas Exchange applies each SetItemField. The change key in the
                    // answer is always 2.
                    String end = text(child(request, "Updates"), "End");
                    if (end != null) {
                        item.end = new DateTime(end);
                    }
                    return message(operation, "NoError", "", "<m:Items><t:CalendarItem><t:ItemId Id=\"" + item.id
                            + "\" ChangeKey=\"2\"/></t:CalendarItem></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>");
                }
                return message(operation, "NoError", "", "<m:Items>" + calendarItem(item) + "</m:Items>");
            }
        }
    }
}
