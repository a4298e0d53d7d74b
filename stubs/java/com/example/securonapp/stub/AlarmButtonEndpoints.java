package com.example.securonapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The stand-in's endpoints for the panic alarm button (see StandInServer): SendAlarmButton records
 * an alarm event of that object in its owner's Events, which checkuser returns;
 * GetAmountOfAlarmButton answers the option's price from the state's "alarmButtonPrices" ("0" for
 * an object that can't have it); SendRequestToEnableAlarmButton records a request for the option in
 * "alarmButtonRequests".
 */
final class AlarmButtonEndpoints {
    private AlarmButtonEndpoints() {}

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    static void register(StandInServer server) {
        server.handle("SendAlarmButton", request -> {
            String account = request.param("account");
            JsonObject object = server.object(account);
            if (object == null) return null;
            if (!object.get("HasAlarmButton").getAsBoolean())
                throw new IllegalStateException("The alarm button is not connected");
            LocalDateTime now = LocalDateTime.now();
            JsonObject event = new JsonObject();
            event.addProperty("Account", account);
            event.addProperty("EventString", "Тревожная кнопка");
            event.addProperty("Zone", "Мобильное приложение");
            event.addProperty("Address", object.get("Address").getAsString());
            event.addProperty("Date", now.format(DATE));
            event.addProperty("Time", now.format(TIME));
            event.addProperty("Image", "exclamationmark.circle.fill");
            event.addProperty("Color", "System Red Color");
            event.addProperty("IsVideo", false);
            event.addProperty("VideoUrl", "");
            event.addProperty("EventType", 0);
            // The newest event comes first, as in the seeded lists.
            JsonObject owner = server.ownerOf(account);
            JsonArray events = new JsonArray();
            events.add(event);
            if (owner.has("Events")) events.addAll(owner.getAsJsonArray("Events"));
            owner.add("Events", events);
            object.addProperty("LastEventDate", now.format(DATE) + " " + now.format(TIME));
            return "True";
        });
        server.handle("GetAmountOfAlarmButton", request -> {
            if (server.object(request.param("account")) == null) return null;
            JsonObject prices = server.state.getAsJsonObject("alarmButtonPrices");
            String account = request.param("account");
            return prices.has(account) ? prices.get(account).getAsString() : "0";
        });
        server.handle("SendRequestToEnableAlarmButton", request -> {
            String account = request.param("account");
            JsonObject prices = server.state.getAsJsonObject("alarmButtonPrices");
            if (server.object(account) == null) return null;
            if (!prices.has(account) || prices.get(account).getAsInt() == 0)
                throw new IllegalStateException("The alarm button can't be connected here");
            // dd.MM.yyyy, not before today.
            LocalDate dateFrom = LocalDate.parse(request.param("dateFrom"), DATE);
            if (dateFrom.isBefore(LocalDate.now()))
                throw new IllegalArgumentException("The start date has passed");
            JsonObject enableRequest = new JsonObject();
            enableRequest.addProperty("Account", account);
            enableRequest.addProperty("Amount", Integer.parseInt(request.param("amount")));
            enableRequest.addProperty("DateFrom", request.param("dateFrom"));
            server.state.getAsJsonArray("alarmButtonRequests").add(enableRequest);
            return "True";
        });
    }
}
