package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class PaymentEndpoints {
    private PaymentEndpoints() {}

    static void register(StandInServer server) {
    }
}
