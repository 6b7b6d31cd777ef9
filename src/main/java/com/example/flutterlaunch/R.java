package com.example.flutterlaunch;

public final class R {
    private R() {
    }
}
