// Stand-in for Flutter's FlutterActivity (v1 embedding): Flutter's engine and its native library can't be had here,
// so the Flutter screen is a plain Activity that lets MainActivity run under Robolectric.
package io.flutter.app;

import android.app.Activity;

/**
 * Empty here, unlike Flutter's, which starts a Flutter view.
 */
public class FlutterActivity extends Activity {
}
