/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.entity.Horse;
import org.bukkit.inventory.ItemStack;

public class HorseWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.AbstractHorseWatcher {
    private Horse.Color color = Horse.Color.WHITE;
    private Horse.Style style = Horse.Style.NONE;
    private ItemStack horseArmor;

    public HorseWatcher(Disguise disguise) {
        super(disguise);
    }

    public Horse.Color getColor() {
        return color;
    }

    /**
     * Colour, style and armour are only stored here; the library also updates viewers.
     */
    public void setColor(Horse.Color color) {
        this.color = color;
    }

    public Horse.Style getStyle() {
        return style;
    }

    public void setStyle(Horse.Style style) {
        this.style = style;
    }

    public ItemStack getHorseArmor() {
        return horseArmor;
    }

    public void setHorseArmor(ItemStack horseArmor) {
        this.horseArmor = horseArmor;
    }
}
