/*
 * Recipient address for the mail request. from puts the same string into both address and name, so
 * getName returns the email address itself.
 */
package se.dorvavik.visneto.service.graph;

import com.google.gson.annotations.SerializedName;

class GraphEmailAddress {

    @SerializedName("address")
    private String address;

    @SerializedName("name")
    private String name;

    public static GraphEmailAddress from(String emailAddress) {
        GraphEmailAddress address = new GraphEmailAddress();
        address.name = emailAddress;
        address.address = emailAddress;
        return address;
    }

    public String getName() {
        return name;
    }
}
