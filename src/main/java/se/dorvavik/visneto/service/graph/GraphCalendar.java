/*
 * Holds a calendar's id and display name, read by Gson from JSON fields address and name or built
 * from a user lookup. isValid requires both fields to be non-null and non-empty.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

public class GraphCalendar {
    @SerializedName("address")
    private String id;

    @SerializedName("name")
    private String name;

    public GraphCalendar(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean isValid() {
        return id != null && name != null && !id.isEmpty() && !name.isEmpty();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
