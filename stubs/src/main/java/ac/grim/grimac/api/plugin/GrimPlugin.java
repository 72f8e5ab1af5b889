package ac.grim.grimac.api.plugin;

/** Stand-in for Grim's wrapper of a plugin that listens to it. */
public record GrimPlugin(Object plugin) {
}
