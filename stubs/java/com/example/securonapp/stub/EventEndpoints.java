package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class EventEndpoints {
    private EventEndpoints() {}

    static void register(StandInServer server) {
    }
}
