/* Stand-in (not the real server's internals): the stand-in server's own small packet table, under the names /music protocolinfo reads by reflection. */
package net.minecraft.network.protocol.login;

import net.minecraft.network.ProtocolInfo;

public final class LoginProtocols {
    private LoginProtocols() {}
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.table("clientbound", "login_disconnect", "hello", "login_finished", "login_compression", "custom_query");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.table("serverbound", "hello", "key", "custom_query_answer", "login_acknowledged");
}
