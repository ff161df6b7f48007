/*
 * Picks a mob's melee damage in two steps: the disguise type selects a fixed tier of three values,
 * and tier then chooses the easy, normal or hard value for the given difficulty.
 */
package sylazo.supermobs;

import me.libraryaddict.disguise.disguisetypes.DisguiseType;

import org.bukkit.Difficulty;

/** Melee damage per disguise type, by difficulty. */
public final class MobDamage
{
	private MobDamage()
	{
	}

	/**
	 * Disguise types not listed deal 1.0 on any difficulty. A null type throws
	 * NullPointerException from the enum switch. For example, IRON_GOLEM on HARD returns 21.
	 */
	public static double getMeleeDamage(Difficulty difficulty, DisguiseType type)
	{
		switch (type)
		{
			case SKELETON:
			case STRAY:
			case DROWNED:
			case ZOMBIE:
			case HUSK:
			case ZOMBIE_VILLAGER:
			case SPIDER:
			case CAVE_SPIDER:
			case ENDERMITE:
			case SLIME:
			case BEE:
			case PILLAGER:
			case FROG:
			case GOAT:
			case STRIDER:
			case HOGLIN:
			case PIGLIN:
			case AXOLOTL:
			case ALLAY:
			case CAMEL:
			case SNIFFER:
			case ARMADILLO:
				return tier(difficulty, 2, 3, 4);

			case ENDERMAN:
			case BLAZE:
			case MAGMA_CUBE:
			case GUARDIAN:
			case EVOKER:
			case PHANTOM:
			case GLOW_SQUID:
			case BOGGED:
			case PIGLIN_BRUTE:
				return tier(difficulty, 4, 6, 6);

			case WITHER_SKELETON:
			case ELDER_GUARDIAN:
			case ZOGLIN:
			case ZOMBIFIED_PIGLIN:
			case VEX:
				return tier(difficulty, 5, 8, 12);

			case CREAKING:
				return tier(difficulty, 3, 5, 8);

			case ENDER_DRAGON:
			case WITHER:
			case BREEZE:
				return tier(difficulty, 6, 10, 15);

			case VINDICATOR:
			case RAVAGER:
				return tier(difficulty, 7, 12, 18);

			case POLAR_BEAR:
				return tier(difficulty, 4, 6, 9);

			case IRON_GOLEM:
				return tier(difficulty, 8, 15, 21);

			case WARDEN:
				return tier(difficulty, 10, 20, 30);

			default:
				return 1.0D;
		}
	}

	/**
	 * PEACEFUL falls to the default branch and gets the easy value; for example, WARDEN deals 10
	 * there. A null difficulty throws NullPointerException.
	 */
	private static double tier(Difficulty difficulty, double easy, double normal, double hard)
	{
		switch (difficulty)
		{
			case EASY:
				return easy;
			case NORMAL:
				return normal;
			case HARD:
				return hard;
			default:
				return easy;
		}
	}
}
