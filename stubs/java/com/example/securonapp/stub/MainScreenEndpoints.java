package com.example.securonapp.stub;

/**
 * The stand-in's endpoints for the main screen (AllObjectsActivity) and its objects list (see
 * StandInServer). Both only read the session: the refresh re-posts checkuser, which StandInServer
 * answers from the seeded users (ivanov's objects cover every row kind: a Hikvision API object, an
 * object without API, a connecting one and a family alarm user), so they need no endpoint here.
 */
final class MainScreenEndpoints {
    private MainScreenEndpoints() {}

    static void register(StandInServer server) {
    }
}
