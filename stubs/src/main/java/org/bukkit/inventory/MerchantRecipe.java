/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private int maxUses;
    private float priceMultiplier;
    private int specialPrice;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this(result, 0, maxUses, 0.0F);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, float priceMultiplier) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.priceMultiplier = priceMultiplier;
    }

    /**
     * This stub has no limit on ingredients, unlike Bukkit, which throws IllegalArgumentException
     * when two ingredients are already present.
     */
    public void addIngredient(ItemStack item) { ingredients.add(item.clone()); }

    public void setUses(int uses) { this.uses = uses; }
    public float getPriceMultiplier() { return priceMultiplier; }
    public void setSpecialPrice(int specialPrice) { this.specialPrice = specialPrice; }
}
