// Stand-in for Flutter's FlutterEngine, part of the Flutter host that no registry here serves: it
// runs no Dart and only holds the DartExecutor whose messenger carries the channels.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
