/*
 * Builds the plugin's item stacks, each with a localized display name, lore lines and an id
 * string, using ItemUtils and Lang. Teleport items, one per entity type registered in the static
 * block, are built lazily for each language code by mapFor and cached in entityItemsByLang.
 * Ability and tool items are instead built anew on every call, through abilityItem or a dedicated
 * method. Every public getter without a language argument delegates to its overload with
 * Lang.getDefaultLanguage().
 */
package sylazo.supermobs;

import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Items
{
	/**
	 * Maps each registered entity type to the material its teleport item is made of. LinkedHashMap
	 * keeps the static block's order, so every per-language map lists CREEPER first and CREAKING
	 * last. This field is declared above the static block, so its initializer runs first; moving
	 * the block above it would make register see null.
	 */
	private static final Map<EntityType, Material> REGISTERED_TYPES = new LinkedHashMap<>();

	/**
	 * Cache keyed by language code. Each value is the full teleport-item map for that language,
	 * built once by mapFor and then handed out as the same instance on every later call.
	 */
	private static final Map<String, Map<EntityType, ItemStack>> entityItemsByLang = new HashMap<>();

	private Items()
	{
	}

	/**
	 * Returns the cached map itself, not a copy. Entries or stacks that a caller changes are
	 * therefore seen by every later caller using the default language.
	 */
	public static Map<EntityType, ItemStack> getEntityTypeItemStackMap()
	{
		return mapFor(Lang.getDefaultLanguage());
	}

	public static ItemStack getItem(EntityType entityType)
	{
		return getItem(entityType, Lang.getDefaultLanguage());
	}

	/**
	 * Returns null for an entity type that was never registered, such as COW, because this is a
	 * plain Map.get on the cached map. The stack returned for a registered type is the cached
	 * instance, so changes to it persist for that language.
	 */
	public static ItemStack getItem(EntityType entityType, String lang)
	{
		return mapFor(lang).get(entityType);
	}

	/**
	 * On the first request for a language, builds its map by calling makeItem for every registered
	 * type, then reuses that map. Any language code, whether known to Lang or not, gets its own
	 * cache entry on first use.
	 */
	private static Map<EntityType, ItemStack> mapFor(String lang)
	{
		return entityItemsByLang.computeIfAbsent(lang, code ->
		{
			Map<EntityType, ItemStack> items = new LinkedHashMap<>();
			// Iterating the LinkedHashMap keeps registration order in the new map, which is itself
			// a LinkedHashMap for the same reason.
			for (Map.Entry<EntityType, Material> entry : REGISTERED_TYPES.entrySet())
			{
				items.put(entry.getKey(), makeItem(code, entry.getValue(), entry.getKey()));
			}
			return items;
		});
	}

	public static ItemStack getCreeperExploder()
	{
		return getCreeperExploder(Lang.getDefaultLanguage());
	}

	/**
	 * Like every abilityItem caller, this builds a new stack on each call, so callers may alter
	 * the result without affecting other copies.
	 */
	public static ItemStack getCreeperExploder(String lang)
	{
		return abilityItem(lang, Material.TNT,
				"creeper_exploder", "item.ability.explode.name", "item.ability.explode.lore");
	}

	public static ItemStack getGhastItem()
	{
		return getGhastItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getGhastItem(String lang)
	{
		return abilityItem(lang, Material.FIRE_CHARGE,
				"ghast_ball", "item.ability.fireball.name", "item.ability.fireball.lore");
	}

	public static ItemStack getBlazeItem()
	{
		return getBlazeItem(Lang.getDefaultLanguage());
	}

	/**
	 * Shares its name and lore keys with getGhastItem; the two items differ only in material and
	 * in the id string passed to ItemUtils.setItemId.
	 */
	public static ItemStack getBlazeItem(String lang)
	{
		return abilityItem(lang, Material.BLAZE_ROD,
				"blaze_ball", "item.ability.fireball.name", "item.ability.fireball.lore");
	}

	public static ItemStack getDragonItem()
	{
		return getDragonItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getDragonItem(String lang)
	{
		return abilityItem(lang, Material.DRAGON_BREATH,
				"dragon_ball", "item.ability.dragon_fireball.name", "item.ability.dragon_fireball.lore");
	}

	public static ItemStack getEndermanItem()
	{
		return getEndermanItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getEndermanItem(String lang)
	{
		return abilityItem(lang, Material.ENDER_PEARL,
				"enderman_teleport", "item.ability.teleport.name", "item.ability.teleport.lore");
	}

	public static ItemStack getUndisguiser()
	{
		return getUndisguiser(Lang.getDefaultLanguage());
	}

	public static ItemStack getUndisguiser(String lang)
	{
		return abilityItem(lang, Material.BARRIER,
				"undisguiser", "item.ability.undisguise.name", "item.ability.undisguise.lore");
	}

	public static ItemStack getMountSwitcher()
	{
		return getMountSwitcher(Lang.getDefaultLanguage());
	}

	public static ItemStack getMountSwitcher(String lang)
	{
		return abilityItem(lang, Material.SADDLE,
				"mount_switcher", "item.ability.mount_switch.name", "item.ability.mount_switch.lore");
	}

	public static ItemStack getRandomMob()
	{
		return getRandomMob(Lang.getDefaultLanguage());
	}

	/**
	 * Unlike abilityItem, this and the next two tool items have several lore lines: two here, four
	 * for getNearest and two for getMobPalette. They are read from keys numbered lore1 upwards, in
	 * display order.
	 */
	public static ItemStack getRandomMob(String lang)
	{
		final ItemStack itemStack = new ItemStack(Material.ECHO_SHARD);
		final ItemMeta itemMeta = itemStack.getItemMeta();

		ItemUtils.setDisplayName(itemMeta, Lang.getIn(lang, "item.random_mob.name"));
		ItemUtils.setItemId(itemMeta, "random_mob");
		ItemUtils.setLore(itemMeta, List.of(Lang.getIn(lang, "item.random_mob.lore1"),
				Lang.getIn(lang, "item.random_mob.lore2")));

		itemStack.setItemMeta(itemMeta);
		return itemStack;
	}

	public static ItemStack getNearest()
	{
		return getNearest(Lang.getDefaultLanguage());
	}

	public static ItemStack getNearest(String lang)
	{
		final ItemStack itemStack = new ItemStack(Material.DIAMOND);
		final ItemMeta itemMeta = itemStack.getItemMeta();

		ItemUtils.setDisplayName(itemMeta, Lang.getIn(lang, "item.nearest_mob.name"));
		ItemUtils.setItemId(itemMeta, "nearest_mob");
		ItemUtils.setLore(itemMeta, List.of(Lang.getIn(lang, "item.nearest_mob.lore1"),
				Lang.getIn(lang, "item.nearest_mob.lore2"),
				Lang.getIn(lang, "item.nearest_mob.lore3"),
				Lang.getIn(lang, "item.nearest_mob.lore4")));

		itemStack.setItemMeta(itemMeta);
		return itemStack;
	}

	public static ItemStack getMobPalette()
	{
		return getMobPalette(Lang.getDefaultLanguage());
	}

	public static ItemStack getMobPalette(String lang)
	{
		final ItemStack itemStack = new ItemStack(Material.SPAWNER);
		final ItemMeta itemMeta = itemStack.getItemMeta();

		ItemUtils.setDisplayName(itemMeta, Lang.getIn(lang, "item.mob_palette.name"));
		ItemUtils.setItemId(itemMeta, "mob_palette");
		ItemUtils.setLore(itemMeta, List.of(Lang.getIn(lang, "item.mob_palette.lore1"),
				Lang.getIn(lang, "item.mob_palette.lore2")));

		itemStack.setItemMeta(itemMeta);
		return itemStack;
	}

	public static ItemStack getDolphinItem()
	{
		return getDolphinItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getDolphinItem(String lang)
	{
		return abilityItem(lang, Material.DOLPHIN_SPAWN_EGG,
				"dolphin_leap", "item.ability.dolphin_leap.name", "item.ability.dolphin_leap.lore");
	}

	public static ItemStack getWitchItem()
	{
		return getWitchItem(Lang.getDefaultLanguage());
	}

	/**
	 * Built fresh on each call like the ability items, but from a splash potion whose meta also
	 * carries a damage effect, with a single lore line.
	 */
	public static ItemStack getWitchItem(String lang)
	{
		final ItemStack itemStack = new ItemStack(Material.SPLASH_POTION);
		// The cast relies on Bukkit giving a SPLASH_POTION stack a PotionMeta. It must happen
		// before addCustomEffect, which plain ItemMeta lacks.
		final PotionMeta itemMeta = (PotionMeta) itemStack.getItemMeta();

		// Amplifier 1 is effect level II, and 20 ticks is one second. Passing true overwrites any
		// existing custom effect of the same type.
		itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 20, 1), true);
		ItemUtils.setDisplayName(itemMeta, Lang.getIn(lang, "item.witch_potion.name"));
		ItemUtils.setItemId(itemMeta, "witch_potion");
		ItemUtils.setLore(itemMeta, List.of(Lang.getIn(lang, "item.witch_potion.lore")));

		itemStack.setItemMeta(itemMeta);
		return itemStack;
	}

	public static ItemStack getBreezeItem()
	{
		return getBreezeItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getBreezeItem(String lang)
	{
		return abilityItem(lang, Material.BREEZE_ROD,
				"breeze_wind", "item.ability.wind_charge.name", "item.ability.wind_charge.lore");
	}

	public static ItemStack getGuardianItem()
	{
		return getGuardianItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getGuardianItem(String lang)
	{
		return abilityItem(lang, Material.PRISMARINE_SHARD,
				"guardian_laser", "item.ability.laser.name", "item.ability.laser.lore");
	}

	public static ItemStack getElderGuardianItem()
	{
		return getElderGuardianItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getElderGuardianItem(String lang)
	{
		// Reuses the laser name and lore keys of getGuardianItem; only the material and id string
		// set it apart.
		return abilityItem(lang, Material.PRISMARINE_CRYSTALS,
				"elder_guardian_laser", "item.ability.laser.name", "item.ability.laser.lore");
	}

	public static ItemStack getIllusionerItem()
	{
		return getIllusionerItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getIllusionerItem(String lang)
	{
		return abilityItem(lang, Material.AMETHYST_SHARD,
				"illusioner_mirror", "item.ability.mirror.name", "item.ability.mirror.lore");
	}

	public static ItemStack getEvokerFangsItem()
	{
		return getEvokerFangsItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getEvokerFangsItem(String lang)
	{
		return abilityItem(lang, Material.BONE,
				"evoker_fangs", "item.ability.fangs.name", "item.ability.fangs.lore");
	}

	public static ItemStack getEvokerVexItem()
	{
		return getEvokerVexItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getEvokerVexItem(String lang)
	{
		return abilityItem(lang, Material.PHANTOM_MEMBRANE,
				"evoker_vex", "item.ability.vex.name", "item.ability.vex.lore");
	}

	public static ItemStack getIllusionerBlindnessItem()
	{
		return getIllusionerBlindnessItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getIllusionerBlindnessItem(String lang)
	{
		return abilityItem(lang, Material.INK_SAC,
				"illusioner_blindness", "item.ability.blindness.name", "item.ability.blindness.lore");
	}

	public static ItemStack getWitherItem()
	{
		return getWitherItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getWitherItem(String lang)
	{
		return abilityItem(lang, Material.WITHER_SKELETON_SKULL,
				"wither_skull", "item.ability.wither_skull.name", "item.ability.wither_skull.lore");
	}

	public static ItemStack getWardenItem()
	{
		return getWardenItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getWardenItem(String lang)
	{
		return abilityItem(lang, Material.SCULK_SHRIEKER,
				"warden_sonic", "item.ability.sonic_boom.name", "item.ability.sonic_boom.lore");
	}

	public static ItemStack getFrogItem()
	{
		return getFrogItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getFrogItem(String lang)
	{
		return abilityItem(lang, Material.FROGSPAWN,
				"frog_leap", "item.ability.frog_leap.name", "item.ability.frog_leap.lore");
	}

	public static ItemStack getGoatItem()
	{
		return getGoatItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getGoatItem(String lang)
	{
		return abilityItem(lang, Material.GOAT_HORN,
				"goat_ram", "item.ability.goat_ram.name", "item.ability.goat_ram.lore");
	}

	public static ItemStack getAxolotlItem()
	{
		return getAxolotlItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getAxolotlItem(String lang)
	{
		return abilityItem(lang, Material.TROPICAL_FISH_BUCKET,
				"axolotl_dash", "item.ability.axolotl_dash.name", "item.ability.axolotl_dash.lore");
	}

	public static ItemStack getMountBuckItem()
	{
		return getMountBuckItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getMountBuckItem(String lang)
	{
		return abilityItem(lang, Material.RABBIT_FOOT,
				"mount_buck", "item.ability.mount_buck.name", "item.ability.mount_buck.lore");
	}

	public static ItemStack getCreakingItem()
	{
		return getCreakingItem(Lang.getDefaultLanguage());
	}

	public static ItemStack getCreakingItem(String lang)
	{
		return abilityItem(lang, Material.PALE_OAK_LOG,
				"creaking_phase", "item.ability.phase.name", "item.ability.phase.lore");
	}

	/**
	 * Shared builder for ability items with a single lore line. The name and lore come from Lang
	 * in the given language, and the id is stored unchanged. The meta is written back at the end
	 * because changes to the ItemMeta from getItemMeta only reach the stack through setItemMeta.
	 */
	private static ItemStack abilityItem(String lang, Material material, String id, String nameKey, String loreKey)
	{
		final ItemStack itemStack = new ItemStack(material);
		final ItemMeta itemMeta = itemStack.getItemMeta();

		ItemUtils.setDisplayName(itemMeta, Lang.getIn(lang, nameKey));
		ItemUtils.setItemId(itemMeta, id);
		ItemUtils.setLore(itemMeta, List.of(Lang.getIn(lang, loreKey)));

		itemStack.setItemMeta(itemMeta);
		return itemStack;
	}

	/**
	 * Builds one teleport item for a registered type. Lang.getMobIn receives the entity type with
	 * every key, for the name and all four lore lines alike.
	 */
	private static ItemStack makeItem(String lang, Material material, EntityType type)
	{
		final ItemStack itemStack = new ItemStack(material);
		final ItemMeta itemMeta = itemStack.getItemMeta();

		ItemUtils.setDisplayName(itemMeta, Lang.getMobIn(lang, "item.teleport_to.name", type));
		// The id is the fixed prefix followed by the lowercased enum name; for example,
		// CAVE_SPIDER gives teleport_to_cave_spider.
		ItemUtils.setItemId(itemMeta, "teleport_to_" + type.name().toLowerCase());
		ItemUtils.setLore(itemMeta, List.of(Lang.getMobIn(lang, "item.teleport_to.lore1", type),
				Lang.getMobIn(lang, "item.teleport_to.lore2", type),
				Lang.getMobIn(lang, "item.teleport_to.lore3", type),
				Lang.getMobIn(lang, "item.teleport_to.lore4", type)));

		itemStack.setItemMeta(itemMeta);
		return itemStack;
	}

	/**
	 * Registering a type a second time would replace its material but keep its first position,
	 * because LinkedHashMap keeps insertion order when a key is re-inserted.
	 */
	private static void register(EntityType type, Material material)
	{
		REGISTERED_TYPES.put(type, material);
	}

	/**
	 * Runs once at class load, after both map fields are created and before any outside call into
	 * this class. mapFor therefore always sees the complete table.
	 */
	static
	{
		register(EntityType.CREEPER, Material.CREEPER_SPAWN_EGG);
		register(EntityType.SKELETON, Material.SKELETON_SPAWN_EGG);
		register(EntityType.ENDERMAN, Material.ENDERMAN_SPAWN_EGG);
		register(EntityType.ZOMBIE, Material.ZOMBIE_SPAWN_EGG);
		register(EntityType.SPIDER, Material.SPIDER_SPAWN_EGG);
		register(EntityType.CAVE_SPIDER, Material.CAVE_SPIDER_SPAWN_EGG);
		register(EntityType.SLIME, Material.SLIME_SPAWN_EGG);
		register(EntityType.SILVERFISH, Material.SILVERFISH_SPAWN_EGG);
		register(EntityType.MAGMA_CUBE, Material.MAGMA_CUBE_SPAWN_EGG);
		register(EntityType.HUSK, Material.HUSK_SPAWN_EGG);
		register(EntityType.STRAY, Material.STRAY_SPAWN_EGG);
		register(EntityType.ZOMBIE_VILLAGER, Material.ZOMBIE_VILLAGER_SPAWN_EGG);
		register(EntityType.DROWNED, Material.DROWNED_SPAWN_EGG);
		register(EntityType.WITCH, Material.WITCH_SPAWN_EGG);
		register(EntityType.GUARDIAN, Material.GUARDIAN_SPAWN_EGG);
		register(EntityType.ELDER_GUARDIAN, Material.ELDER_GUARDIAN_SPAWN_EGG);
		register(EntityType.PHANTOM, Material.PHANTOM_SPAWN_EGG);
		register(EntityType.VEX, Material.VEX_SPAWN_EGG);
		register(EntityType.EVOKER, Material.EVOKER_SPAWN_EGG);
		register(EntityType.VINDICATOR, Material.VINDICATOR_SPAWN_EGG);
		register(EntityType.PILLAGER, Material.PILLAGER_SPAWN_EGG);
		register(EntityType.RAVAGER, Material.RAVAGER_SPAWN_EGG);
		register(EntityType.IRON_GOLEM, Material.IRON_GOLEM_SPAWN_EGG);
		register(EntityType.POLAR_BEAR, Material.POLAR_BEAR_SPAWN_EGG);
		// WITHER here and ENDER_DRAGON below use a nether star and a dragon head as their
		// material, instead of the spawn eggs used for every other registered type.
		register(EntityType.WITHER, Material.NETHER_STAR);
		register(EntityType.GHAST, Material.GHAST_SPAWN_EGG);
		register(EntityType.BLAZE, Material.BLAZE_SPAWN_EGG);
		register(EntityType.WITHER_SKELETON, Material.WITHER_SKELETON_SPAWN_EGG);
		register(EntityType.HOGLIN, Material.HOGLIN_SPAWN_EGG);
		register(EntityType.PIGLIN, Material.PIGLIN_SPAWN_EGG);
		register(EntityType.PIGLIN_BRUTE, Material.PIGLIN_BRUTE_SPAWN_EGG);
		register(EntityType.STRIDER, Material.STRIDER_SPAWN_EGG);
		register(EntityType.ZOGLIN, Material.ZOGLIN_SPAWN_EGG);
		register(EntityType.ZOMBIFIED_PIGLIN, Material.ZOMBIFIED_PIGLIN_SPAWN_EGG);
		register(EntityType.ENDER_DRAGON, Material.DRAGON_HEAD);
		register(EntityType.AXOLOTL, Material.AXOLOTL_SPAWN_EGG);
		register(EntityType.GLOW_SQUID, Material.GLOW_SQUID_SPAWN_EGG);
		register(EntityType.GOAT, Material.GOAT_SPAWN_EGG);
		register(EntityType.ALLAY, Material.ALLAY_SPAWN_EGG);
		register(EntityType.FROG, Material.FROG_SPAWN_EGG);
		register(EntityType.TADPOLE, Material.TADPOLE_SPAWN_EGG);
		register(EntityType.WARDEN, Material.WARDEN_SPAWN_EGG);
		register(EntityType.BEE, Material.BEE_SPAWN_EGG);

		register(EntityType.CAMEL, Material.CAMEL_SPAWN_EGG);
		register(EntityType.SNIFFER, Material.SNIFFER_SPAWN_EGG);
		register(EntityType.ARMADILLO, Material.ARMADILLO_SPAWN_EGG);

		register(EntityType.BREEZE, Material.BREEZE_SPAWN_EGG);
		register(EntityType.BOGGED, Material.BOGGED_SPAWN_EGG);
		register(EntityType.CREAKING, Material.CREAKING_SPAWN_EGG);
	}
}
