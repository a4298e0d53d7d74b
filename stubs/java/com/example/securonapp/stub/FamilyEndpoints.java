package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class FamilyEndpoints {
    private FamilyEndpoints() {}

    static void register(StandInServer server) {
    }
}
