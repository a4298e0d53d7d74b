package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class AccountEndpoints {
    private AccountEndpoints() {}

    static void register(StandInServer server) {
    }
}
