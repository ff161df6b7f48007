/* Part of the stand-in server: the game's (1.21) height, width and default max health of each living type. */
package org.bukkit.craftbukkit.entity;

import org.bukkit.entity.EntityType;

final class CraftEntitySizes {
    private CraftEntitySizes() { }

    /**
     * Height, width and max health; a player's, a blaze's and any other type's are 1.8, 0.6 and 20.
     * A horse, donkey, mule or llama rolls its health from 15 to 30 in the game and gets 22 here;
     * a slime or magma cube is of size 1.
     */
    static double[] of(EntityType type) {
        // Sizes are for adults only; in the game a baby of most types is smaller. Any type not
        // listed, including one that is not living, gets a player's size and health.
        return switch (type == null ? EntityType.PLAYER : type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN, VILLAGER, WANDERING_TRADER -> new double[] {1.95, 0.6, 20};
            case EVOKER, VINDICATOR, PILLAGER -> new double[] {1.95, 0.6, 24};
            case ILLUSIONER -> new double[] {1.95, 0.6, 32};
            case WITCH -> new double[] {1.95, 0.6, 26};
            case PIGLIN -> new double[] {1.95, 0.6, 16};
            case PIGLIN_BRUTE -> new double[] {1.95, 0.6, 50};
            case SKELETON, STRAY -> new double[] {1.99, 0.6, 20};
            case BOGGED -> new double[] {1.99, 0.6, 16};
            case WITHER_SKELETON -> new double[] {2.4, 0.7, 20};
            case CREEPER -> new double[] {1.7, 0.6, 20};
            case BREEZE -> new double[] {1.77, 0.6, 30};
            case ENDERMAN -> new double[] {2.9, 0.6, 40};
            case WARDEN -> new double[] {2.9, 0.9, 500};
            case CREAKING -> new double[] {2.7, 0.9, 1};
            case IRON_GOLEM -> new double[] {2.7, 1.4, 100};
            case SNOW_GOLEM -> new double[] {1.9, 0.7, 4};
            case GIANT -> new double[] {12.0, 3.6, 100};
            case ARMOR_STAND -> new double[] {1.975, 0.5, 20};
            case SPIDER -> new double[] {0.9, 1.4, 16};
            case CAVE_SPIDER -> new double[] {0.5, 0.7, 12};
            case SILVERFISH, ENDERMITE -> new double[] {0.3, 0.4, 8};
            case SLIME, MAGMA_CUBE -> new double[] {0.52, 0.52, 1};
            case GHAST -> new double[] {4.0, 4.0, 10};
            case ENDER_DRAGON -> new double[] {8.0, 16.0, 200};
            case WITHER -> new double[] {3.5, 0.9, 300};
            case ELDER_GUARDIAN -> new double[] {1.9975, 1.9975, 80};
            case GUARDIAN -> new double[] {0.85, 0.85, 30};
            case SHULKER -> new double[] {1.0, 1.0, 30};
            case VEX -> new double[] {0.8, 0.4, 14};
            case PHANTOM -> new double[] {0.5, 0.9, 20};
            case BAT, PARROT -> new double[] {0.9, 0.5, 6};
            case HORSE, MULE -> new double[] {1.6, 1.3964844, 22};
            case SKELETON_HORSE, ZOMBIE_HORSE -> new double[] {1.6, 1.3964844, 15};
            case DONKEY -> new double[] {1.5, 1.3964844, 22};
            case LLAMA, TRADER_LLAMA -> new double[] {1.87, 0.9, 22};
            case CAMEL -> new double[] {2.375, 1.7, 32};
            case PIG -> new double[] {0.9, 0.9, 10};
            case SHEEP -> new double[] {1.3, 0.9, 8};
            case GOAT -> new double[] {1.3, 0.9, 10};
            case COW, MOOSHROOM -> new double[] {1.4, 0.9, 10};
            case CHICKEN -> new double[] {0.7, 0.4, 4};
            case SQUID, GLOW_SQUID -> new double[] {0.8, 0.8, 10};
            case WOLF -> new double[] {0.85, 0.6, 8};
            case OCELOT, CAT, FOX -> new double[] {0.7, 0.6, 10};
            case BEE -> new double[] {0.6, 0.7, 10};
            case RABBIT -> new double[] {0.5, 0.4, 3};
            case POLAR_BEAR -> new double[] {1.4, 1.4, 30};
            case TURTLE -> new double[] {0.4, 1.2, 30};
            case COD -> new double[] {0.3, 0.5, 3};
            case SALMON -> new double[] {0.4, 0.7, 3};
            case PUFFERFISH -> new double[] {0.35, 0.35, 3};
            case TROPICAL_FISH -> new double[] {0.4, 0.5, 3};
            case DOLPHIN -> new double[] {0.6, 0.9, 10};
            case PANDA -> new double[] {1.25, 1.3, 20};
            case RAVAGER -> new double[] {2.2, 1.95, 100};
            case HOGLIN, ZOGLIN -> new double[] {1.4, 1.3964844, 40};
            case STRIDER -> new double[] {1.7, 0.9, 20};
            case AXOLOTL -> new double[] {0.42, 0.75, 14};
            case ALLAY -> new double[] {0.6, 0.35, 20};
            case FROG -> new double[] {0.5, 0.5, 10};
            case TADPOLE -> new double[] {0.3, 0.4, 6};
            case SNIFFER -> new double[] {1.75, 1.9, 14};
            case ARMADILLO -> new double[] {0.65, 0.7, 12};
            default -> new double[] {1.8, 0.6, 20};
        };
    }
}
