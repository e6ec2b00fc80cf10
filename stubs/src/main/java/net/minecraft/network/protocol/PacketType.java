/* Stand-in (not the real server's internals): the stand-in server's own small packet table, under the names /music protocolinfo reads by reflection. */
package net.minecraft.network.protocol;

public record PacketType(String flow, String id) {}
