package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class ObjectEndpoints {
    private ObjectEndpoints() {}

    static void register(StandInServer server) {
    }
}
