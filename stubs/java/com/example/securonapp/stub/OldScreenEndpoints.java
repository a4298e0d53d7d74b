package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class OldScreenEndpoints {
    private OldScreenEndpoints() {}

    static void register(StandInServer server) {
    }
}
