/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.server;

import java.net.InetAddress;
import java.util.Iterator;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class ServerListPingEvent extends org.bukkit.event.Event implements Iterable<Player> {
    private static final int MAGIC_PLAYER_COUNT = Integer.MIN_VALUE;
    private final String hostname;
    private final InetAddress address;
    private Component motd;
    private final int numPlayers;
    private int maxPlayers;

    public ServerListPingEvent(String hostname, InetAddress address, Component motd, int numPlayers, int maxPlayers) {
        // This stub does not check numPlayers, unlike Bukkit, which throws
        // IllegalArgumentException here for a negative player count.
        super(true);
        this.hostname = hostname;
        this.address = address;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    protected ServerListPingEvent(String hostname, InetAddress address, Component motd, int maxPlayers) {
        this(hostname, address, motd, MAGIC_PLAYER_COUNT, maxPlayers);
    }

    @Override
    public Iterator<Player> iterator() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
}
