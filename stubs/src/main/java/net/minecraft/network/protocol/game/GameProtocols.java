/* Stand-in (not the real server's internals): the stand-in server's own small packet table, under the names /music protocolinfo reads by reflection. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.ProtocolInfo;

public final class GameProtocols {
    private GameProtocols() {}
    /**
     * Far shorter than the real game's play tables, so most of these ids differ from its ids.
     */
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.table("clientbound", "add_entity", "block_update", "disconnect", "keep_alive", "login", "sound", "stop_sound", "system_chat", "resource_pack_push");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.table("serverbound", "accept_teleportation", "chat", "chat_command", "container_click", "keep_alive", "move_player_pos", "resource_pack", "use_item_on");
}
