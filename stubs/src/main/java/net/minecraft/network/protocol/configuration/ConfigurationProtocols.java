/* Stand-in (not the real server's internals): the stand-in server's own small packet table, under the names /music protocolinfo reads by reflection. */
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ProtocolInfo;

public final class ConfigurationProtocols {
    private ConfigurationProtocols() {}
    /**
     * Far shorter than the real game's configuration tables, so most of these ids differ from its
     * ids.
     */
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.table("clientbound", "custom_payload", "disconnect", "finish_configuration", "keep_alive", "ping", "registry_data", "resource_pack_push");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.table("serverbound", "client_information", "custom_payload", "finish_configuration", "keep_alive", "pong", "resource_pack");
}
