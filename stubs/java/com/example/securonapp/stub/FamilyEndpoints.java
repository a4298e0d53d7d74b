package com.example.securonapp.stub;

import com.example.securonapp.classes.AccountInfo;
import com.example.securonapp.classes.AlarmAccount;
import com.example.securonapp.classes.AlarmUser;
import com.example.securonapp.classes.FamilyAlarmItem;
import com.example.securonapp.classes.ServerResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The stand-in's endpoints for one-time codes, family alarm users (alarm accounts, their alarms
 * and the seen marks), shared access and adding objects (see StandInServer).
 * State: "OtpCodes" {userName: code}, "FamilyAlarms" [{AlarmUserId, Id, Latitute, Longitute, Date,
 * Seen}]; an alarm-user object of a main account has the alarm account's Id in FullName and its
 * new-alarms mark in HikvisionApiAvailable, as the objects list reads them.
 */
final class FamilyEndpoints {
    private FamilyEndpoints() {}

    private static final Random random = new Random();

    static void register(StandInServer server) {
        server.handle("RequestOtp", request -> {
            if (request.param("userName").isEmpty()) return "False";
            String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            codes(server).addProperty(request.param("userName"), code);
            return "True";
        });
        server.handle("CheckOtp", request -> {
            JsonElement code = codes(server).get(request.param("userName"));
            if (code == null || !code.getAsString().equals(request.param("code"))) return "False";
            codes(server).remove(request.param("userName"));
            return "True";
        });

        server.handle("CreateChildAccount", request -> {
            AlarmUser data = server.gson.fromJson(request.param("data"), AlarmUser.class);
            JsonObject main = data == null ? null : server.user(data.MainAccount);
            if (main == null) return answer(server, false, "Основной аккаунт не найден");
            String userName = digits(data.NewUserName);
            if (userName.length() != 11 || data.NewUserFullName == null || data.NewUserFullName.trim().isEmpty())
                return answer(server, false, "Проверьте имя и номер телефона");
            if (server.user(userName) != null)
                return answer(server, false, "Пользователь с номером " + data.NewUserName + " уже существует");

            int id = 0;
            for (JsonElement user : server.users()) {
                JsonElement details = user.getAsJsonObject().get("AlarmAccountDetails");
                if (details != null) id = Math.max(id, details.getAsJsonObject().get("Id").getAsInt());
            }
            id++;
            AlarmAccount details = new AlarmAccount();
            details.Id = id;
            details.MainAccount = data.MainAccount;
            details.MainPhoneNumber = data.MainPhoneNumber;
            String password = newPassword();
            JsonObject account = new JsonObject();
            account.addProperty("UserName", userName);
            account.addProperty("Password", password);
            account.addProperty("FullName", data.NewUserFullName);
            account.addProperty("MainAccount", data.MainAccount);
            account.addProperty("MainPhoneNumber", data.MainPhoneNumber);
            account.addProperty("SharedAccount", false);
            account.addProperty("AlarmAccount", true);
            account.add("AlarmAccountDetails", server.gson.toJsonTree(details));
            account.add("AccountInfos", new JsonArray());
            server.users().add(account);

            AccountInfo object = new AccountInfo();
            object.Account = userName;
            object.FullName = String.valueOf(id);
            object.Alias = data.NewUserFullName;
            object.Status = "Активен";
            object.ToolboxApiAvailable = false;
            object.AlarmUser = true;
            main.getAsJsonArray("AccountInfos").add(server.gson.toJsonTree(object));
            return answer(server, true, "Аккаунт создан. Логин: " + userName + ", пароль: " + password);
        });

        server.handle("SendFamilyAlarmButtonAlarm", request -> {
            JsonObject alarmUser = alarmAccount(server, request.param("alarmUserId"));
            if (alarmUser == null) return answer(server, false, "Аккаунт не найден");
            double latitude, longitude;
            try {
                latitude = Double.parseDouble(request.param("latitude"));
                longitude = Double.parseDouble(request.param("longitude"));
            } catch (NumberFormatException e) {
                return answer(server, false, "Не удалось определить местоположение");
            }
            JsonArray alarms = alarms(server);
            int id = 0;
            for (JsonElement alarm : alarms) id = Math.max(id, alarm.getAsJsonObject().get("Id").getAsInt());
            JsonObject alarm = new JsonObject();
            alarm.addProperty("AlarmUserId", Integer.parseInt(request.param("alarmUserId")));
            alarm.addProperty("Id", id + 1);
            alarm.addProperty("Latitute", String.valueOf(latitude));
            alarm.addProperty("Longitute", String.valueOf(longitude));
            alarm.addProperty("Date", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date()));
            alarm.addProperty("Seen", false);
            alarms.add(alarm);
            markNewAlarms(server, alarmUser);
            return answer(server, true, "Тревога отправлена");
        });

        server.handle("GetFamilyAlarmButtonAlarmsList", request -> {
            List<FamilyAlarmItem> list = new ArrayList<>();
            for (JsonElement alarm : alarms(server)) {
                if (alarm.getAsJsonObject().get("AlarmUserId").getAsString().equals(request.param("alarmUserId")))
                    list.add(0, server.gson.fromJson(alarm, FamilyAlarmItem.class));
            }
            return server.gson.toJson(list);
        });

        server.handle("SetFamilyAlarmButtonAlarmSeen", request -> {
            for (JsonElement alarm : alarms(server)) {
                JsonObject item = alarm.getAsJsonObject();
                if (item.get("Id").getAsString().equals(request.param("alarmId"))) {
                    item.addProperty("Seen", true);
                    JsonObject alarmUser = alarmAccount(server, item.get("AlarmUserId").getAsString());
                    if (alarmUser != null) markNewAlarms(server, alarmUser);
                    return "True";
                }
            }
            return "False";
        });

        server.handle("CreateSharingAccount", request -> {
            JsonObject data = server.gson.fromJson(request.param("data"), JsonObject.class);
            JsonObject owner = data == null ? null : server.user(data.get("userName").getAsString());
            if (owner == null) return answer(server, false, "Аккаунт не найден");
            String userName = digits(data.get("phoneNumber").getAsString());
            if (userName.length() != 11) return answer(server, false, "Проверьте номер телефона");
            if (server.user(userName) != null)
                return answer(server, false, "Пользователь с номером " + data.get("phoneNumber").getAsString() + " уже существует");
            JsonArray objects = new JsonArray();
            for (JsonElement account : data.getAsJsonArray("accounts")) {
                JsonObject object = server.object(account.getAsString());
                if (object == null || server.ownerOf(account.getAsString()) != owner)
                    return answer(server, false, "Объект " + account.getAsString() + " вам не принадлежит");
                objects.add(object);
            }
            String password = newPassword();
            JsonObject shared = new JsonObject();
            shared.addProperty("UserName", userName);
            shared.addProperty("Password", password);
            shared.addProperty("FullName", data.get("fullName").getAsString());
            shared.addProperty("MainAccount", owner.get("UserName").getAsString());
            shared.addProperty("MainPhoneNumber", data.get("phoneNumber").getAsString());
            shared.addProperty("SharedAccount", true);
            shared.addProperty("AlarmAccount", false);
            shared.add("AccountInfos", objects);
            server.users().add(shared);
            return answer(server, true, "Доступ передан. Логин: " + userName + ", пароль: " + password);
        });

        server.handle("AddNewObject", request -> {
            JsonObject user = server.user(request.param("mainAccount"));
            if (user == null) return answer(server, false, "Аккаунт не найден");
            if (request.param("address").trim().isEmpty())
                return answer(server, false, "Укажите адрес нового объекта");
            if (digits(request.param("phoneNumber")).length() != 11)
                return answer(server, false, "Укажите корректный номер телефона для связи");
            String type = request.param("objectType");
            String alias = type.equals("house") ? "Коттедж" : type.equals("appartment") ? "Квартира"
                    : type.equals("office") ? "Бизнес" : null;
            if (alias == null) return answer(server, false, "Неизвестный тип объекта");
            AccountInfo object = new AccountInfo();
            object.Account = "Не присвоен";
            object.Address = request.param("address").trim();
            object.FullName = user.get("FullName").getAsString();
            object.ObjectType = type;
            object.Alias = alias;
            object.Status = "Подключение";
            object.ToolboxApiAvailable = false;
            object.ConnectingStage = true;
            user.getAsJsonArray("AccountInfos").add(server.gson.toJsonTree(object));
            return answer(server, true, "Мы свяжемся с вами по номеру " + request.param("phoneNumber")
                    + ", чтобы подключить объект по адресу " + object.Address);
        });
    }

    private static JsonObject codes(StandInServer server) {
        if (!server.state.has("OtpCodes")) server.state.add("OtpCodes", new JsonObject());
        return server.state.getAsJsonObject("OtpCodes");
    }

    private static JsonArray alarms(StandInServer server) {
        if (!server.state.has("FamilyAlarms")) server.state.add("FamilyAlarms", new JsonArray());
        return server.state.getAsJsonArray("FamilyAlarms");
    }

    /** The alarm account (a user with AlarmAccountDetails) of that Id, or null. */
    private static JsonObject alarmAccount(StandInServer server, String id) {
        for (JsonElement user : server.users()) {
            JsonElement details = user.getAsJsonObject().get("AlarmAccountDetails");
            if (details != null && details.getAsJsonObject().get("Id").getAsString().equals(id))
                return user.getAsJsonObject();
        }
        return null;
    }

    /** The alarm-user object in the main account shows whether unseen alarms are left. */
    private static void markNewAlarms(StandInServer server, JsonObject alarmUser) {
        String id = alarmUser.getAsJsonObject("AlarmAccountDetails").get("Id").getAsString();
        boolean unseen = false;
        for (JsonElement alarm : alarms(server)) {
            JsonObject item = alarm.getAsJsonObject();
            if (item.get("AlarmUserId").getAsString().equals(id) && !item.get("Seen").getAsBoolean()) unseen = true;
        }
        JsonObject object = server.object(alarmUser.get("UserName").getAsString());
        if (object != null) object.addProperty("HikvisionApiAvailable", unseen);
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static String newPassword() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    private static String answer(StandInServer server, boolean ok, String message) {
        ServerResponse response = new ServerResponse();
        response.Ok = ok;
        response.Message = message;
        return server.gson.toJson(response);
    }
}
