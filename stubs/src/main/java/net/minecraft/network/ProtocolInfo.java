/* Stand-in (not the real server's internals): the stand-in server's own small packet table, under the names /music protocolinfo reads by reflection. */
package net.minecraft.network;

import net.minecraft.network.protocol.PacketType;

public interface ProtocolInfo {
    interface DetailsProvider { Details details(); }
    interface Details {
        void listPackets(PacketVisitor visitor);
        interface PacketVisitor { void accept(PacketType type, int id); }
    }
    /** The packets of one protocol and direction, numbered in the order given. */
    static DetailsProvider table(String flow, String... names) {
        return () -> visitor -> { for (int i = 0; i < names.length; i++) visitor.accept(new PacketType(flow, "minecraft:" + names[i]), i); };
    }
}
