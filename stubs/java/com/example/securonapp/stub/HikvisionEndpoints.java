package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class HikvisionEndpoints {
    private HikvisionEndpoints() {}

    static void register(StandInServer server) {
    }
}
