package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class AlarmButtonEndpoints {
    private AlarmButtonEndpoints() {}

    static void register(StandInServer server) {
    }
}
