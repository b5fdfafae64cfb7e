// Stand-in for Flutter's Android embedding (no registry serves it): a plain replacement that lets the
// project run without the Flutter engine and the app's Dart side.
package io.flutter.plugin.common;

/** The codec a platform view factory decodes its creation arguments with. */
public interface MessageCodec<T> {
}
