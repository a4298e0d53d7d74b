package com.example.securonapp.stub;

import com.example.securonapp.classes.PayeerInformation;
import com.example.securonapp.classes.PodpislonDocument;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The stand-in's endpoints for payments (see StandInServer): a billing stand-in, not a bank. A top-up
 * by SBP, by a new card or the binding of a card for auto-payment records a payment order in
 * "paymentOrders" and answers a link back to this server, where pay.html shows the order; a payment
 * there takes no money and leaves the balance unpaid. A charge of a bound card is recorded there too
 * and answered, but leaves the balance as it is. Auto-payment state, amount, day and bound cards live
 * in the user (AutoPaymentInfo), so the next checkuser reflects them. Friends' contacts go to
 * "recommendedContacts"; the payment history ("paymentsTable") and the documents to sign
 * ("podpislonDocuments", with the signing links sent so far) come from the seed.
 */
final class PaymentEndpoints {
    /** The app's rule: a document's signing link may be sent again up to 5 times. */
    private static final int MAX_LINKS_SENT = 1 + 5;

    private PaymentEndpoints() {}

    static void register(StandInServer server) {
        server.handle("GetSbpLink", request -> payLink(server, "sbp", request));
        server.handle("GetCardPaymentLink", request -> payLink(server, "card", request));

        server.handle("MakePayByBindedCard", request -> {
            JsonObject card = card(server, request.param("bindedCardAccount"), request.param("bindedCardId"));
            JsonObject order = order(server, "bindedCard", account(server, request.param("accountToAddPayment")),
                    amount(request.param("amountToPay")));
            order.addProperty("CardId", card.get("Id").getAsInt());
            order.addProperty("Status", "charged");
            return "True";
        });

        server.handle("ChangeAutoPaymentState", request -> {
            String state = request.param("state");
            if (!state.equals("true") && !state.equals("false")) throw new IllegalArgumentException("state");
            autoPayment(server, request.param("userName")).addProperty("Enabled", Boolean.parseBoolean(state));
            return "True";
        });

        server.handle("ChangeAutoPayment", request -> {
            JsonObject autoPayment = autoPayment(server, request.param("userName"));
            int amount = amount(request.param("amountToPay"));
            int day = day(request.param("dayToPay"));
            autoPayment.addProperty("AmountToPay", amount);
            autoPayment.addProperty("DayToPay", day);
            return "True";
        });

        // Binding a card happens on the payment page, which here takes no card: the order keeps the
        // amount and day asked for, and the user's auto-payment stays as it was.
        server.handle("AddAutoPayment", request -> {
            JsonObject user = known(server.user(request.param("userName")), "user");
            JsonObject order = order(server, "autoPayment", user.get("MainAccount").getAsString(),
                    amount(request.param("amountToPay")));
            order.addProperty("DayToPay", day(request.param("dayToPay")));
            return link(order);
        });

        server.handle("RemoveBindedCard", request -> {
            JsonObject card = card(server, request.param("userName"), request.param("bindedCardId"));
            autoPayment(server, request.param("userName")).getAsJsonArray("Cards").remove(card);
            return "True";
        });

        server.handle("SendRecommendedPersonContactToManager", request -> {
            known(server.user(request.param("user")), "user");
            if (request.param("phoneNumber").isEmpty() || request.param("name").isEmpty())
                throw new IllegalArgumentException("contact");
            JsonObject contact = new JsonObject();
            contact.addProperty("user", request.param("user"));
            contact.addProperty("name", request.param("name"));
            contact.addProperty("phoneNumber", request.param("phoneNumber"));
            server.state.getAsJsonArray("recommendedContacts").add(contact);
            return "True";
        });

        server.handle("GetPaymentsTable", request -> {
            JsonElement rows = server.state.getAsJsonObject("paymentsTable").get(request.param("account"));
            return server.gson.toJson(server.gson.fromJson(rows == null ? new JsonArray() : rows, PayeerInformation[].class));
        });

        server.handle("GetPodpislonDocuments", request -> {
            known(server.user(request.param("userName")), "user");
            JsonElement documents = server.state.getAsJsonObject("podpislonDocuments").get(request.param("userName"));
            return server.gson.toJson(server.gson.fromJson(documents == null ? new JsonArray() : documents, PodpislonDocument[].class));
        });

        // "True" when a link is sent; "False" once the document is signed or its links are used up.
        server.handle("ResendSignLink", request -> {
            for (Map.Entry<String, JsonElement> user : server.state.getAsJsonObject("podpislonDocuments").entrySet()) {
                for (JsonElement element : user.getValue().getAsJsonArray()) {
                    JsonObject document = element.getAsJsonObject();
                    if (!document.get("PodpislonDocumentId").toString().equals(request.param("documentId"))) continue;
                    int sent = document.get("LinksSent").getAsInt();
                    if (document.get("Status").getAsInt() >= 30 || sent >= MAX_LINKS_SENT) return "False";
                    document.addProperty("LinksSent", sent + 1);
                    return "True";
                }
            }
            throw new IllegalArgumentException("document");
        });

        server.handle("pay.html", request -> {
            JsonObject order = null;
            for (JsonElement element : server.state.getAsJsonArray("paymentOrders")) {
                if (element.getAsJsonObject().get("Id").getAsString().equals(request.param("order")))
                    order = element.getAsJsonObject();
            }
            if (order == null) return null;
            String text;
            if (request.method.equals("POST")) {
                order.addProperty("Status", "notPaid");
                text = "<p>Это стенд оплаты: деньги не списаны, баланс лицевого счета не изменился.</p>";
            } else {
                text = "<p>Лицевой счет № " + order.get("Account").getAsString() + "</p><p>Сумма: "
                        + order.get("Amount").getAsInt() + " ₽</p><form method=\"post\"><input type=\"hidden\""
                        + " name=\"order\" value=\"" + order.get("Id").getAsInt() + "\"><button>Оплатить</button></form>";
            }
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Оплата</title></head><body>"
                    + "<h1>Оплата заказа № " + order.get("Id").getAsInt() + "</h1>" + text + "</body></html>";
        });
    }

    private static String payLink(StandInServer server, String method, StandInServer.Request request) {
        JsonObject order = order(server, method, account(server, request.param("account")), amount(request.param("amount")));
        order.addProperty("AutoPayment", Boolean.parseBoolean(request.param("autoPayment")));
        return link(order);
    }

    private static String link(JsonObject order) {
        return "{base}mobileapp/pay.html?order=" + order.get("Id").getAsInt();
    }

    /** A new payment order, kept in "paymentOrders"; its balance is never changed. */
    private static JsonObject order(StandInServer server, String method, String account, int amount) {
        JsonArray orders = server.state.getAsJsonArray("paymentOrders");
        JsonObject order = new JsonObject();
        order.addProperty("Id", orders.size() + 1);
        order.addProperty("Method", method);
        order.addProperty("Account", account);
        order.addProperty("Amount", amount);
        order.addProperty("Status", "created");
        orders.add(order);
        return order;
    }

    /** A user's main account or an object's account; any other is refused. */
    private static String account(StandInServer server, String account) {
        JsonObject user = server.user(account);
        if (user != null && user.get("MainAccount").getAsString().equals(account)) return account;
        known(server.object(account), "account");
        return account;
    }

    /** A whole number of roubles, at least the app's minimum of 10. */
    private static int amount(String text) {
        int amount = Integer.parseInt(text);
        if (amount < 10) throw new IllegalArgumentException("amount");
        return amount;
    }

    private static int day(String text) {
        int day = Integer.parseInt(text);
        if (day < 1 || day > 28) throw new IllegalArgumentException("day");
        return day;
    }

    private static JsonObject autoPayment(StandInServer server, String userName) {
        JsonObject user = known(server.user(userName), "user");
        if (!user.has("HaveAutoPayment") || !user.get("HaveAutoPayment").getAsBoolean())
            throw new IllegalStateException("no auto-payment");
        return user.getAsJsonObject("AutoPaymentInfo");
    }

    /** The user's bound card of that id; another's card or an unknown one is refused. */
    private static JsonObject card(StandInServer server, String userName, String cardId) {
        for (JsonElement card : autoPayment(server, userName).getAsJsonArray("Cards")) {
            if (card.getAsJsonObject().get("Id").getAsString().equals(cardId)) return card.getAsJsonObject();
        }
        throw new IllegalArgumentException("card");
    }

    private static JsonObject known(JsonObject found, String what) {
        if (found == null) throw new IllegalArgumentException("unknown " + what);
        return found;
    }
}
