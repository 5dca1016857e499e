package se.dorvavik.visneto.service.android;

/**
 * A calendar of the device's calendar provider. Two instances are the same calendar when their
 * ids match.
 */
public class AndroidCalendar {
    public final long id;
    public final String displayName;
    public final String name;

    public AndroidCalendar(long id, String displayName, String name) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AndroidCalendar && ((AndroidCalendar) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
