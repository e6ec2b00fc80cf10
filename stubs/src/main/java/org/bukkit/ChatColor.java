/* Stand-in for the game server's plug-in API (not the real server): only what MusicReforged calls. */
package org.bukkit;

public enum ChatColor {
    DARK_AQUA('3'), GRAY('7'), AQUA('b');
    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "\u00a7" + code; }
    /**
     * Drops the section sign and whatever character follows it; Bukkit drops only valid colour and
     * format codes.
     */
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("\u00a7.", ""); }
}
