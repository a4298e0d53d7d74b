package com.example.securonapp.stub;

import com.example.securonapp.classes.ServerResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's endpoints for one object's screens (ObjectWithoutApi, ObjectWithApi,
 * ObjectZonesActivity; see StandInServer): arming and disarming through the backend
 * (ManipulateWPanel, for objects with ToolboxApiAvailable) and through the Hikvision gateway
 * (API/ArmDevice, API/DisarmDevice, API/NightModeArm, for objects with HikvisionApiAvailable),
 * renaming (CreateAccountAlias) and the zones list (GetObjectZones, from "objectZones" in the
 * state; deleted zones are left out). Each change is made on the object in the state, so the next
 * checkuser reports it.
 */
final class ObjectEndpoints {
    private ObjectEndpoints() {}

    static void register(StandInServer server) {
        server.handle("ManipulateWPanel", request -> {
            JsonObject object = server.object(request.param("account"));
            boolean arm = Boolean.parseBoolean(request.param("arm"));
            ServerResponse response = new ServerResponse();
            response.Ok = false;
            if (object == null) {
                response.Message = "Объект не найден";
            } else if (!object.get("ToolboxApiAvailable").getAsBoolean()) {
                response.Message = "Управление объектом из приложения недоступно";
            } else {
                object.addProperty("PanelState", arm ? "armed" : "disarmed");
                response.Ok = true;
                response.Message = arm ? "Объект поставлен под охрану" : "Объект снят с охраны";
            }
            return server.gson.toJson(response);
        });

        hikvisionControl(server, "API/ArmDevice", "armed", "armed");
        hikvisionControl(server, "API/DisarmDevice", "disarm", "disarmed");
        hikvisionControl(server, "API/NightModeArm", "partiallyArmed", "partiallyArmed");

        server.handle("CreateAccountAlias", request -> {
            JsonObject object = server.object(request.param("account"));
            String alias = request.param("alias").trim();
            if (object == null || alias.isEmpty() || alias.length() > 16)
                throw new IllegalArgumentException("bad account or alias");
            object.addProperty("Alias", alias);
            return "True";
        });

        server.handle("GetObjectZones", request -> {
            String account = request.param("account");
            if (server.object(account) == null)
                throw new IllegalArgumentException("unknown account " + account);
            JsonArray zones = new JsonArray();
            JsonElement stored = server.state.getAsJsonObject("objectZones").get(account);
            if (stored != null) {
                for (JsonElement zone : stored.getAsJsonArray()) {
                    if (!zone.getAsJsonObject().get("IsDeleted").getAsBoolean()) zones.add(zone);
                }
            }
            return server.gson.toJson(zones);
        });
    }

    /** A gateway command: only objects on the Hikvision API; sets the panel states it leads to. */
    private static void hikvisionControl(StandInServer server, String name, String hikvisionState, String panelState) {
        server.handle(name, request -> {
            JsonObject object = server.object(request.param("account"));
            if (object == null || !object.get("HikvisionApiAvailable").getAsBoolean())
                throw new IllegalArgumentException("not a Hikvision API object");
            object.addProperty("HikvisionPanelState", hikvisionState);
            object.addProperty("PanelState", panelState);
            return "True";
        });
    }
}
