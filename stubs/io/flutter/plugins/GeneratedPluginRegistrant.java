// Stand-in for the registrant that Flutter's tool generates: the plugins' Flutter side can't be had here,
// so registering them does nothing.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    /**
     * Registers no plugins, unlike Flutter's generated registrant.
     */
    public static void registerWith(FlutterActivity registry) {
    }
}
