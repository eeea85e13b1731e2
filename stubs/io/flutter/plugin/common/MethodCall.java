// Stand-in for Flutter's MethodCall, part of the Flutter host that no registry here serves: the
// method name and arguments that the Dart side sends on a channel.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
