// Stand-in for Flutter's DartExecutor, part of the Flutter host that no registry here serves: it
// holds the messenger between the Dart side and this app's channels.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
