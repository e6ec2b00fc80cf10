/*
 * Builds one underlined aqua chat component whose click opens the given URL and sends it through
 * the player's spigot() view, all by reflection, so the class still loads when that chat API is
 * absent.
 */
package fr.obrolor.music;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;

final class ChatLinks {
    private ChatLinks() {}

    /** Sends a clickable link through the BungeeCord chat API, loaded by reflection; returns false when it is absent. */
    static boolean send(Player player, String url) {
        try {
            Class<?> component = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> text = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> clickClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            Class<?> actionClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action");
            Class<?> colorClass = Class.forName("net.md_5.bungee.api.ChatColor");

            Object message = text.getConstructor(String.class)
                    .newInstance("[Music Reforged] Audio administration (30-minute session): " + url);
            Object action = actionClass.getField("OPEN_URL").get(null);
            Object click = clickClass.getConstructor(actionClass, String.class).newInstance(action, url);
            component.getMethod("setClickEvent", clickClass).invoke(message, click);
            // setUnderlined takes a boxed Boolean, so the lookup must use Boolean.class and not
            // boolean.class.
            component.getMethod("setUnderlined", Boolean.class).invoke(message, Boolean.TRUE);
            component.getMethod("setColor", colorClass).invoke(message, colorClass.getField("AQUA").get(null));

            // sendMessage is looked up by the BaseComponent array type and given the array as a
            // single argument, matching its varargs signature.
            Object components = Array.newInstance(component, 1);
            Array.set(components, 0, message);
            Method spigot = Player.class.getMethod("spigot");
            spigot.getReturnType().getMethod("sendMessage", components.getClass()).invoke(spigot.invoke(player), components);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
