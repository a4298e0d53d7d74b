package com.example.securonapp.stub;

import com.example.securonapp.classes.RecoveryAccessClass;
import com.example.securonapp.classes.ServerResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Random;

/**
 * The stand-in's endpoints for the account: password change and recovery, sign-out, push
 * settings, the personal account's e-mail and contacts, problem reports and registration (see
 * StandInServer). Each one changes the user in the state, so the next checkuser answers the
 * change. Problem reports are kept in "problemReports" [{user, text}]; a recovery mail is
 * recorded in the user's "LastMail".
 */
final class AccountEndpoints {
    private AccountEndpoints() {}

    private static final Random random = new Random();
    /** eventType of UpdatePushSetting: 0 malfunctions, 1 alarms, 2 events, 3 arm/disarm. */
    private static final String[] PUSH_FIELDS = {"Malfunctions", "Alarms", "Events", "ArmDisarm"};

    static void register(StandInServer server) {
        // Refused (an error status, which the app reports) for a wrong old password.
        server.handle("ResetPassword", request -> {
            JsonObject user = knownUser(server, request.param("account"));
            if (!user.get("Password").getAsString().equals(request.param("oldPassword")))
                throw new IllegalArgumentException("wrong old password");
            if (request.param("newPassword").isEmpty())
                throw new IllegalArgumentException("empty new password");
            user.addProperty("Password", request.param("newPassword"));
            return "True";
        });

        // Forgets the device token, so no more pushes go to that device.
        server.handle("Logoff", request -> {
            boolean found = false;
            for (JsonElement user : server.users()) {
                JsonElement token = user.getAsJsonObject().get("DeviceToken");
                if (token != null && token.getAsString().equals(request.param("token"))) {
                    user.getAsJsonObject().remove("DeviceToken");
                    found = true;
                }
            }
            return found ? "True" : "False";
        });

        server.handle("UpdatePushSetting", request -> {
            String account = request.param("account");
            JsonObject owner = server.ownerOf(account);
            int eventType = Integer.parseInt(request.param("eventType"));
            if (owner == null || eventType < 0 || eventType >= PUSH_FIELDS.length)
                throw new IllegalArgumentException("unknown object or event type");
            JsonArray list = owner.getAsJsonArray("NotificationSettingsList");
            if (list == null) {
                list = new JsonArray();
                owner.add("NotificationSettingsList", list);
            }
            JsonObject settings = null;
            for (JsonElement item : list) {
                if (item.getAsJsonObject().get("Account").getAsString().equals(account))
                    settings = item.getAsJsonObject();
            }
            if (settings == null) {
                settings = JsonParser.parseString("{\"Malfunctions\": false, \"Alarms\": true,"
                        + " \"Events\": true, \"ArmDisarm\": true}").getAsJsonObject();
                settings.addProperty("Account", account);
                list.add(settings);
            }
            settings.addProperty(PUSH_FIELDS[eventType], Boolean.parseBoolean(request.param("value")));
            return "True";
        });

        server.handle("ChangeEmail", request -> {
            JsonObject user = knownUser(server, request.param("account"));
            String email = request.param("newEmail").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new IllegalArgumentException("not an e-mail");
            user.addProperty("Email", email);
            return "True";
        });

        server.handle("ChangePhoneNumber", request -> {
            JsonObject user = knownUser(server, request.param("account"));
            JsonObject contact = contact(user, request.param("oldNumber"));
            if (request.param("newNumber").trim().isEmpty())
                throw new IllegalArgumentException("empty number");
            contact.addProperty("HeaderText", request.param("newName"));
            contact.addProperty("ValueText", request.param("newNumber"));
            return "True";
        });

        server.handle("RemovePhoneNumber", request -> {
            JsonObject user = knownUser(server, request.param("account"));
            JsonObject contact = contact(user, request.param("number"));
            for (String list : new String[]{"MainContacts", "OtherContacts"}) {
                if (user.has(list)) user.getAsJsonArray(list).remove(contact);
            }
            return "True";
        });

        server.handle("AddNewPhoneNumber", request -> {
            JsonObject user = knownUser(server, request.param("account"));
            if (request.param("newNumber").trim().isEmpty() || request.param("newName").trim().isEmpty())
                throw new IllegalArgumentException("empty name or number");
            if (!user.has("OtherContacts")) user.add("OtherContacts", new JsonArray());
            JsonObject contact = new JsonObject();
            contact.addProperty("HeaderText", request.param("newName"));
            contact.addProperty("DescriptionText", "Дополнительный номер");
            contact.addProperty("ValueText", request.param("newNumber"));
            user.getAsJsonArray("OtherContacts").add(contact);
            return "True";
        });

        // Stands in for the support desk's inbox.
        server.handle("SendProblemReport", request -> {
            knownUser(server, request.param("user"));
            if (request.param("text").trim().isEmpty())
                throw new IllegalArgumentException("empty report");
            if (!server.state.has("problemReports")) server.state.add("problemReports", new JsonArray());
            JsonObject report = new JsonObject();
            report.addProperty("user", request.param("user"));
            report.addProperty("text", request.param("text"));
            server.state.getAsJsonArray("problemReports").add(report);
            return "True";
        });

        // A known user gets a new password "sent" to the e-mail on file; an unknown one is refused.
        server.handle("PasswordRecovery", request -> {
            RecoveryAccessClass answer = new RecoveryAccessClass();
            JsonObject user = server.user(request.param("userName"));
            if (user != null && user.has("Email")) {
                String password = String.valueOf(100000 + random.nextInt(900000));
                user.addProperty("Password", password);
                user.addProperty("LastMail", "Ваш новый пароль: " + password);
                answer.Result = true;
                answer.Email = user.get("Email").getAsString();
            }
            return server.gson.toJson(answer);
        });

        // The app asks for it once the phone's one-time code (FamilyEndpoints' RequestOtp and
        // CheckOtp) has passed. The new account logs in with the phone's digits; the answer's
        // Message is "user|password".
        server.handle("CreateNewAccount", request -> {
            String phone = digits(request.param("phoneNumber"));
            String email = request.param("email").trim();
            if (phone.length() != 11)
                return response(server, false, "Неверный номер телефона");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return response(server, false, "Неверный адрес электронной почты");
            for (JsonElement known : server.users()) {
                JsonObject other = known.getAsJsonObject();
                if (other.get("UserName").getAsString().equals(phone) || (other.has("MainPhoneNumber")
                        && digits(other.get("MainPhoneNumber").getAsString()).equals(phone)))
                    return response(server, false, "Пользователь с этим номером уже зарегистрирован");
            }
            JsonObject user = newUser(phone, request.param("fullName").trim(), "+" + phone, email);
            server.users().add(user);
            return response(server, true, phone + "|" + user.get("Password").getAsString());
        });
    }

    private static JsonObject knownUser(StandInServer server, String userName) {
        JsonObject user = server.user(userName);
        if (user == null) throw new IllegalArgumentException("unknown user " + userName);
        return user;
    }

    /** The user's contact with that number, from MainContacts or OtherContacts. */
    private static JsonObject contact(JsonObject user, String number) {
        for (String list : new String[]{"MainContacts", "OtherContacts"}) {
            if (!user.has(list)) continue;
            for (JsonElement contact : user.getAsJsonArray(list)) {
                if (contact.getAsJsonObject().get("ValueText").getAsString().equals(number))
                    return contact.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no contact " + number);
    }

    private static String digits(String text) {
        return text.replaceAll("\\D", "");
    }

    private static JsonObject newUser(String userName, String fullName, String phone, String email) {
        JsonObject user = new JsonObject();
        user.addProperty("UserName", userName);
        user.addProperty("Password", String.valueOf(100000 + random.nextInt(900000)));
        user.addProperty("FullName", fullName);
        user.addProperty("MainAccount", userName);
        user.addProperty("MainPhoneNumber", phone);
        user.addProperty("Email", email);
        user.addProperty("SharedAccount", false);
        user.addProperty("AlarmAccount", false);
        user.addProperty("Balance", 0);
        user.addProperty("Tariff", 0);
        user.add("AccountInfos", new JsonArray());
        user.add("Events", new JsonArray());
        user.add("Videos", new JsonArray());
        return user;
    }

    private static String response(StandInServer server, boolean ok, String message) {
        ServerResponse answer = new ServerResponse();
        answer.Ok = ok;
        answer.Message = message;
        return server.gson.toJson(answer);
    }
}
