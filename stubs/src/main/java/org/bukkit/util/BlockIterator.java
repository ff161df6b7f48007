/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.util;

public class BlockIterator implements java.util.Iterator<org.bukkit.block.Block> {
    public boolean hasNext() { return false; }
    public org.bukkit.block.Block next() { return null; }
}
