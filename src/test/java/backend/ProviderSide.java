package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * The side of the members service that only tests play: the provider who finishes a visit, the payment service that
 * approves a charge, and the care team's and agents' side of messaging. The backend replacement itself never does these.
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

    /** The provider directory lists one more specialty for the member's doctor of that first name. */
    public static void addSpecialty(BackendServer server, String firstName, String specialty) {
        synchronized (server) {
            for (java.util.Map.Entry<String, JsonElement> member : server.db.getAsJsonObject("doctors").entrySet())
                for (JsonElement d : member.getValue().getAsJsonArray()) {
                    JsonObject provider = d.getAsJsonObject().getAsJsonObject("provider"), s = new JsonObject();
                    if (!BackendServer.str(provider, "first_nm").equals(firstName)) continue;
                    s.addProperty("specialty_name", specialty);
                    s.addProperty("provider_specialty_id", "9001");
                    provider.getAsJsonArray("provider_specialties").add(s);
                }
        }
    }

    /** The care team answers a message center thread. */
    public static void careTeamAnswers(BackendServer server, String messageId, String body) throws IOException {
        synchronized (server) {
            JsonObject thread = BackendServer.find(server.db.getAsJsonArray("messages"), "message_id", messageId);
            server.threadMessage(thread, server.messaging().getAsJsonArray("care_team").get(0).getAsJsonObject().get("name").getAsString(), body);
            server.save(null);
        }
    }

    /** A nurse of the care team writes in a room, the care room or the assistant's (then as its live agent). */
    public static void careTeamWrites(BackendServer server, int roomId, String body) {
        synchronized (server) {
            JsonObject r = BackendServer.find(server.db.getAsJsonArray("rooms"), "message_room_id", String.valueOf(roomId));
            boolean assistant = BackendServer.str(r, "kind").equals("assistant");
            JsonObject m = server.roomMessage(r, assistant ? BackendServer.AGENT : BackendServer.TEAM_MEMBER, body);
            if (assistant) {
                r.addProperty("status", "is_active");
                m.add("data", BackendServer.liveAgentData(r));
            }
            r.addProperty("read", false);
            server.publish(r, m);
            server.save(null);
        }
    }

    /** An agent of the member's live chat writes: the next poll hands it on. */
    public static void agentWrites(BackendServer server, int memberId, String text) {
        synchronized (server) {
            server.db.getAsJsonObject("chats").getAsJsonObject(String.valueOf(memberId)).getAsJsonArray("agent").add(text);
            server.notifyAll();
        }
    }
}
