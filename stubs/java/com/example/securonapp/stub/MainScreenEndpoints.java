package com.example.securonapp.stub;

/** The stand-in's endpoints for … (see StandInServer). */
final class MainScreenEndpoints {
    private MainScreenEndpoints() {}

    static void register(StandInServer server) {
    }
}
