package com.example.securonapp.stub;

import com.example.securonapp.NewArmDisarmRuleResult;
import com.example.securonapp.classes.ArmDisarmScheduller;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's endpoints for the Hikvision gateway's devices and partitions of an object
 * (API/GetAllDevices, API/BypassDevice, API/BypassRecoverDevice, API/SendOutputCtrlCommand,
 * API/RenameZone, Api/GetSubSystems, Api/ArmPartition, Api/DisarmPartition), kept in the state's
 * "hikvision" entry per account, and for the arming schedule rules of an object (GetPartitionData,
 * AddNewArmDisarmRule, ChangeArmDisarmRuleTime, ChangeArmDisarmRuleState, RemoveArmDisarmRule),
 * kept in the objects' SchedullerRules, which checkuser returns (see StandInServer).
 */
final class HikvisionEndpoints {
    private HikvisionEndpoints() {}

    static void register(StandInServer server) {
        server.handle("API/GetAllDevices", request -> {
            JsonObject panel = panel(server, request.param("account"));
            if (panel == null) return null;
            JsonObject answer = new JsonObject();
            answer.add("Zones", panel.get("Zones"));
            return answer.toString();
        });
        server.handle("API/BypassDevice", request -> bypass(server, request, true));
        server.handle("API/BypassRecoverDevice", request -> bypass(server, request, false));
        server.handle("API/SendOutputCtrlCommand", request -> {
            JsonObject zone = zone(server, request.param("account"), request.param("id"));
            if (zone == null) return null;
            String switchType = request.param("switchType");
            if (!zone.get("zoneType").getAsString().equals("OutputMod")
                    || !(switchType.equals("open") || switchType.equals("close")))
                throw new IllegalArgumentException("Not an output command");
            zone.addProperty("status", switchType.equals("open") ? "on" : "off");
            return "True";
        });
        server.handle("API/RenameZone", request -> {
            JsonObject zone = zone(server, request.param("account"), request.param("deviceId"));
            if (zone == null) return null;
            String name = request.param("zoneName");
            if (!zone.get("CanBeEdited").getAsBoolean() || name.isEmpty() || name.length() > 24)
                throw new IllegalArgumentException("Wrong zone name");
            zone.addProperty("name", name);
            return "True";
        });

        server.handle("Api/GetSubSystems", request -> {
            JsonObject panel = panel(server, request.param("account"));
            return panel == null ? null : panel.get("SubSystems").toString();
        });
        server.handle("Api/ArmPartition", request -> partition(server, request, "away"));
        server.handle("Api/DisarmPartition", request -> partition(server, request, "disarm"));

        server.handle("GetPartitionData", request -> {
            JsonArray areas = areas(server, request.param("account"));
            return areas == null ? null : areas.toString();
        });
        server.handle("AddNewArmDisarmRule", request -> {
            JsonObject object = server.object(request.param("account"));
            JsonArray areas = areas(server, request.param("account"));
            if (object == null || areas == null) return result(server, false, "Объект не найден", null);
            String area = request.param("area");
            String areaName = null;
            for (JsonElement item : areas) {
                if (item.getAsJsonObject().get("AreaId").getAsString().equals(area))
                    areaName = item.getAsJsonObject().get("AreaName").getAsString();
            }
            if (areaName == null) return result(server, false, "Раздел не найден", null);
            boolean arm = Boolean.parseBoolean(request.param("arm"));
            int hour = Integer.parseInt(request.param("hour"));
            int minute = Integer.parseInt(request.param("minute"));
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
                return result(server, false, "Неверное время", null);
            JsonArray rules = object.getAsJsonArray("SchedullerRules");
            for (JsonElement item : rules) {
                JsonObject rule = item.getAsJsonObject();
                if (rule.get("Arm").getAsBoolean() == arm && rule.get("Area").getAsString().equals(area)
                        && rule.get("Hour").getAsInt() == hour && rule.get("Minute").getAsInt() == minute)
                    return result(server, false, "Такое правило уже есть", null);
            }
            JsonObject rule = new JsonObject();
            rule.addProperty("ApiType", Integer.parseInt(request.param("apiType")));
            rule.addProperty("Id", nextRuleId(server));
            rule.addProperty("Enabled", true);
            rule.addProperty("Hour", hour);
            rule.addProperty("Minute", minute);
            rule.addProperty("Arm", arm);
            rule.addProperty("Area", area);
            rule.addProperty("AreaName", areaName);
            describe(rule);
            rules.add(rule);
            return result(server, true, "Правило добавлено", rule);
        });
        server.handle("ChangeArmDisarmRuleTime", request -> {
            JsonObject rule = rule(server, request.param("ruleId"), false);
            if (rule == null) return result(server, false, "Правило не найдено", null);
            int hour = Integer.parseInt(request.param("hour"));
            int minute = Integer.parseInt(request.param("minute"));
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
                return result(server, false, "Неверное время", null);
            rule.addProperty("Hour", hour);
            rule.addProperty("Minute", minute);
            describe(rule);
            return result(server, true, "Время правила изменено", rule);
        });
        server.handle("ChangeArmDisarmRuleState", request -> {
            JsonObject rule = rule(server, request.param("ruleId"), false);
            if (rule == null) return result(server, false, "Правило не найдено", null);
            boolean enabled = Boolean.parseBoolean(request.param("newState"));
            rule.addProperty("Enabled", enabled);
            return result(server, true, enabled ? "Правило включено" : "Правило выключено", rule);
        });
        server.handle("RemoveArmDisarmRule", request -> {
            JsonObject rule = rule(server, request.param("ruleId"), true);
            if (rule == null) return result(server, false, "Правило не найдено", null);
            return result(server, true, "Правило удалено", null);
        });
    }

    /** The gateway's devices and partitions of that account, or null. */
    private static JsonObject panel(StandInServer server, String account) {
        JsonObject panels = server.state.getAsJsonObject("hikvision");
        return panels == null ? null : panels.getAsJsonObject(account);
    }

    private static JsonObject zone(StandInServer server, String account, String deviceId) {
        JsonObject panel = panel(server, account);
        if (panel == null) return null;
        for (JsonElement item : panel.getAsJsonObject("Zones").getAsJsonArray("ZoneList")) {
            JsonObject zone = item.getAsJsonObject().getAsJsonObject("Zone");
            if (zone.get("id").getAsString().equals(deviceId)) return zone;
        }
        return null;
    }

    private static String bypass(StandInServer server, StandInServer.Request request, boolean bypassed) {
        JsonObject zone = zone(server, request.param("account"), request.param("deviceId"));
        if (zone == null) return null;
        if (!zone.get("CanBeBypassed").getAsBoolean())
            throw new IllegalArgumentException("The device can't be bypassed");
        zone.addProperty("bypassed", bypassed);
        return "True";
    }

    /** "1" when the partition now has that arming, "0" when there is no such partition. */
    private static String partition(StandInServer server, StandInServer.Request request, String arming) {
        JsonObject panel = panel(server, request.param("account"));
        if (panel == null) return null;
        for (JsonElement item : panel.getAsJsonArray("SubSystems")) {
            JsonObject subSystem = item.getAsJsonObject().getAsJsonObject("SubSys");
            if (subSystem.get("id").getAsString().equals(request.param("partition"))) {
                subSystem.addProperty("arming", arming);
                return "1";
            }
        }
        return "0";
    }

    /** The areas a rule can name: the Hikvision partitions, else the Toolbox areas, or null. */
    private static JsonArray areas(StandInServer server, String account) {
        JsonObject panel = panel(server, account);
        if (panel != null) {
            JsonArray areas = new JsonArray();
            for (JsonElement item : panel.getAsJsonArray("SubSystems")) {
                JsonObject subSystem = item.getAsJsonObject().getAsJsonObject("SubSys");
                JsonObject area = new JsonObject();
                area.addProperty("AreaName", subSystem.get("name").getAsString());
                area.addProperty("AreaId", subSystem.get("id").getAsString());
                areas.add(area);
            }
            return areas;
        }
        JsonObject toolbox = server.state.getAsJsonObject("toolboxAreas");
        return toolbox == null ? null : toolbox.getAsJsonArray(account);
    }

    /** The rule with that id in any object, taken out of its object when remove is set. */
    private static JsonObject rule(StandInServer server, String ruleId, boolean remove) {
        for (JsonObject object : server.objects()) {
            JsonArray rules = object.getAsJsonArray("SchedullerRules");
            if (rules == null) continue;
            for (JsonElement rule : rules) {
                if (rule.getAsJsonObject().get("Id").getAsString().equals(ruleId)) {
                    if (remove) rules.remove(rule);
                    return rule.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static int nextRuleId(StandInServer server) {
        int max = 0;
        for (JsonObject object : server.objects()) {
            JsonArray rules = object.getAsJsonArray("SchedullerRules");
            if (rules == null) continue;
            for (JsonElement rule : rules) max = Math.max(max, rule.getAsJsonObject().get("Id").getAsInt());
        }
        return max + 1;
    }

    /** The text the rule list shows, from the rule's action, area and time. */
    private static void describe(JsonObject rule) {
        rule.addProperty("Rule", String.format("%s: %s в %02d:%02d",
                rule.get("Arm").getAsBoolean() ? "Постановка на охрану" : "Снятие с охраны",
                rule.get("AreaName").getAsString(), rule.get("Hour").getAsInt(), rule.get("Minute").getAsInt()));
    }

    private static String result(StandInServer server, boolean ok, String message, JsonObject rule) {
        NewArmDisarmRuleResult result = new NewArmDisarmRuleResult();
        result.Ok = ok;
        result.Message = message;
        result.Payload = rule == null ? null : server.gson.fromJson(rule, ArmDisarmScheduller.class);
        return server.gson.toJson(result);
    }
}
