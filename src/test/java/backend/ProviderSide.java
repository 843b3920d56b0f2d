package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The side of the members service that only tests play: the provider who finishes a visit and the
 * payment service that approves a charge. The backend replacement itself never does either.
 */
public final class ProviderSide {

    /** Sets the stored visit's status, with its history entry. */
    public static void setStatus(BackendServer server, String consultId, String status) {
        for (JsonElement c : server.db.getAsJsonArray("consults"))
            if (c.getAsJsonObject().get("consultation_id").getAsString().equals(consultId)) BackendServer.status(c.getAsJsonObject(), status);
    }

    /** Marks every charge made so far paid. */
    public static void approveCharges(BackendServer server) {
        for (JsonElement c : server.db.getAsJsonArray("charges")) c.getAsJsonObject().addProperty("paid", true);
    }
}
