/* Part of the stand-in server: the console; what it is sent is printed as it is (a remote console's lines as [to Rcon] text). */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public abstract class ConsoleSender implements org.bukkit.command.CommandSender {
    private final CraftServer server;
    private final boolean remote;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    ConsoleSender(CraftServer server, boolean remote) { this.server = server; this.remote = remote; }

    /** The server's own console. */
    static final class Local extends ConsoleSender implements ConsoleCommandSender {
        Local(CraftServer server) { super(server, false); }
    }

    /** The sender of one remote-console (RCON) line. */
    static final class Remote extends ConsoleSender implements RemoteConsoleCommandSender {
        Remote(CraftServer server) { super(server, true); }
    }

    public void sendMessage(String message) { server.print((remote ? "[to Rcon] " : "") + ChatColor.stripColor(message)); }
    @Override public void sendMessage(Component message) { sendMessage(CraftServer.plain(message)); }
    public String getName() { return remote ? "Rcon" : "CONSOLE"; }
    /**
     * Always true, even for a name an attachment sets to false; on the host a false attachment
     * value denies that permission to the console.
     */
    public boolean hasPermission(String name) { return true; }
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        attachments.add(a);
        a.setPermission(name, value);
        return a;
    }
    public void removeAttachment(PermissionAttachment attachment) { attachments.remove(attachment); }
    public void recalculatePermissions() { }
}
