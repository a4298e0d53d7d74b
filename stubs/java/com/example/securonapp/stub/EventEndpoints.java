package com.example.securonapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * The stand-in's endpoints for the events archive (see StandInServer). A user's archive is its
 * "Events" (the newest events, which checkuser returns as the first page) followed by its
 * "OlderEvents". GetNewPageEvents answers page n (from 1) of the older events, PAGE_SIZE each, and
 * an empty list past the end; GetCustomDateEvents answers the archive's events dated from dateFrom
 * to dateTo (dd-MM-yyyy, both included), newest first.
 */
final class EventEndpoints {
    private EventEndpoints() {}

    static final int PAGE_SIZE = 5;
    private static final DateTimeFormatter ASKED = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    static void register(StandInServer server) {
        server.handle("GetNewPageEvents", request -> {
            JsonObject user = server.user(request.param("userName"));
            if (user == null) return null;
            int page = Integer.parseInt(request.param("page"));
            if (page < 1) throw new IllegalArgumentException("Pages start at 1");
            JsonArray older = list(user, "OlderEvents");
            JsonArray answer = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, older.size()); i++)
                answer.add(older.get(i));
            return answer.toString();
        });
        server.handle("GetCustomDateEvents", request -> {
            // The app sends the user name as "account".
            JsonObject user = server.user(request.param("account"));
            if (user == null) return null;
            LocalDate from = LocalDate.parse(request.param("dateFrom"), ASKED);
            LocalDate to = LocalDate.parse(request.param("dateTo"), ASKED);
            JsonArray answer = new JsonArray();
            JsonArray archive = new JsonArray();
            archive.addAll(list(user, "Events"));
            archive.addAll(list(user, "OlderEvents"));
            for (JsonElement event : archive) {
                LocalDate date = LocalDate.parse(event.getAsJsonObject().get("Date").getAsString(), STORED);
                if (!date.isBefore(from) && !date.isAfter(to)) answer.add(event);
            }
            return answer.toString();
        });
    }

    private static JsonArray list(JsonObject user, String name) {
        return user.has(name) ? user.getAsJsonArray(name) : new JsonArray();
    }
}
