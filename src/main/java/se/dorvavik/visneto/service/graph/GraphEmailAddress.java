package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

class GraphEmailAddress {

    @SerializedName("address")
    private String address;

    @SerializedName("name")
    private String name;

    /**
     * The same string fills both the address and the display name.
     */
    public static GraphEmailAddress from(String s) {
        GraphEmailAddress address = new GraphEmailAddress();
        address.name = s;
        address.address = s;
        return address;
    }

    public String getName() {
        return name;
    }
}
