package ac.grim.grimac.api;

import org.bukkit.Bukkit;

/** Stand-in for Grim's way to its API: the enabled GrimAC stand-in, when it has one. */
public final class GrimAPIProvider {
    private GrimAPIProvider() {}

    public static GrimAC get() {
        if (Bukkit.getPluginManager().getPlugin("GrimAC") instanceof GrimAC grim && grim.isEnabled() && grim.api) {
            return grim;
        }
        throw new IllegalStateException("Grim's API is not loaded");
    }
}
