// Stand-in for Flutter's Android embedding (no registry serves it): a plain replacement that lets the
// project run without the Flutter engine and the app's Dart side.
package io.flutter.embedding.engine.plugins;

/** Attaches each added plugin to the engine through the engine's binding. */
public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // Re-adding attaches again here; Flutter ignores a plugin already added.
        plugin.onAttachedToEngine(binding);
    }
}
