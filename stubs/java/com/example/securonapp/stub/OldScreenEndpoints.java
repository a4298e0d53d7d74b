package com.example.securonapp.stub;

import com.example.securonapp.classes.NotificationInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's endpoints for the old screens that nothing opens (see StandInServer):
 * GetDischarges answers the malfunctions ("discharges" in the state) of the objects of the user
 * named by "account" as a list of the app's NotificationInfo, one "Неисправностей не найдено" entry
 * for an object without any; SendNewClientData records a would-be client's request in "newClients"
 * and refuses one without a phone; API/ClearAlarms clears the alarm of every partition of a
 * Hikvision object's panel ("hikvision" in the state); ChangeNotificationPush sets one of the four
 * NotificationSettings (notificationType 0 malfunctions, 1 alarms, 2 events, 3 arm/disarm) of the
 * user whose device has that token, so the next checkuser reports it, and refuses an unknown token.
 */
final class OldScreenEndpoints {
    private static final String[] PUSH_FIELDS = {"Malfunctions", "Alarms", "Events", "ArmDisarm"};

    private OldScreenEndpoints() {}

    static void register(StandInServer server) {
        server.handle("GetDischarges", request -> {
            JsonObject user = server.user(request.param("account"));
            List<NotificationInfo> answer = new ArrayList<>();
            if (user == null || !user.has("AccountInfos")) return server.gson.toJson(answer);
            for (JsonElement element : user.getAsJsonArray("AccountInfos")) {
                JsonObject object = element.getAsJsonObject();
                // A family alarm user's entry is a person, not a guarded object with a panel.
                if (object.get("AlarmUser").getAsBoolean()) continue;
                String account = object.get("Account").getAsString();
                boolean found = false;
                for (JsonElement discharge : server.state.getAsJsonArray("discharges")) {
                    if (discharge.getAsJsonObject().get("Account").getAsString().equals(account)) {
                        answer.add(server.gson.fromJson(discharge, NotificationInfo.class));
                        found = true;
                    }
                }
                if (!found) {
                    NotificationInfo none = new NotificationInfo();
                    none.Account = account;
                    none.DischargeType = "Неисправностей не найдено";
                    answer.add(none);
                }
            }
            return server.gson.toJson(answer);
        });
        server.handle("SendNewClientData", request -> {
            if (request.param("phone").isEmpty()) return "False";
            JsonObject client = new JsonObject();
            for (String name : new String[] {"phone", "name", "address", "objectType"})
                client.addProperty(name, request.param(name));
            server.state.getAsJsonArray("newClients").add(client);
            return "True";
        });
        server.handle("API/ClearAlarms", request -> {
            JsonElement panel = server.state.getAsJsonObject("hikvision").get(request.param("account"));
            if (panel == null) throw new IllegalArgumentException("not a Hikvision API object");
            for (JsonElement subSystem : panel.getAsJsonObject().getAsJsonArray("SubSystems"))
                subSystem.getAsJsonObject().getAsJsonObject("SubSys").addProperty("alarm", false);
            return "True";
        });
        server.handle("ChangeNotificationPush", request -> {
            int type = Integer.parseInt(request.param("notificationType"));
            for (JsonElement element : server.users()) {
                JsonObject user = element.getAsJsonObject();
                JsonElement token = user.get("DeviceToken");
                if (token == null || !token.getAsString().equals(request.param("token"))) continue;
                user.getAsJsonObject("NotificationSettings")
                        .addProperty(PUSH_FIELDS[type], Boolean.parseBoolean(request.param("state")));
                return "True";
            }
            throw new IllegalArgumentException("unknown device token");
        });
    }
}
