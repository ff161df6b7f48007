package sylazo.worldcontroller.util;

import sylazo.Sylazo;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and serves the plugin's multi-language <i>lang/</i> files.
 */
public class Lang {

    /** Supported language identifiers. */
    public static final List<String> AVAILABLE = List.of("en", "fr", "de", "es", "it");

    private static final Map<String, YamlConfiguration> languages = new HashMap<>();
    private static YamlConfiguration fallback;
    private static String defaultLanguage = "en";
    private static String consoleLanguage = "en";

    /**
     * Loads all available language files from <b>lang/&lt;lang&gt;.yml</b> in the data folder.
     * If a file is missing, the bundled version is copied to disk for editing.
     * Bundled versions remain inside the jar as the defaults of the on-disk files.
     *
     * @param serverLanguage  language used for console output
     * @param playerLanguage  default language used for players without a language of their own
     */
    public static void load(JavaPlugin plugin, String serverLanguage, String playerLanguage) {
        File dataFolder = plugin.getDataFolder();
        dataFolder.mkdirs();

        // Reloading clears every loaded language first, so one that fails to load on this pass is
        // gone, not kept from before.
        languages.clear();
        for (String lang : AVAILABLE) {
            File userFile = new File(dataFolder, "lang/" + lang + ".yml");
            // The bundled copy is written only when no file exists, so edits made on disk are
            // never overwritten. Any failure is swallowed and loading goes on with whatever is
            // left.
            if (!userFile.exists()) {
                try {
                    plugin.saveResource("lang/" + lang + ".yml", false);
                } catch (Exception ignored) {
                }
            }
            YamlConfiguration bundled = null;
            InputStream bundledStream = plugin.getResource("lang/" + lang + ".yml");
            if (bundledStream != null) {
                bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(bundledStream, StandardCharsets.UTF_8));
            }
            // The disk file wins, and the bundled file fills in keys that are missing there. This
            // lets new keys in the jar reach older user files. With no disk file, the bundled
            // version is used directly.
            if (userFile.exists()) {
                YamlConfiguration merged = YamlConfiguration.loadConfiguration(userFile);
                if (bundled != null) {
                    merged.setDefaults(bundled);
                }
                languages.put(lang, merged);
            } else if (bundled != null) {
                languages.put(lang, bundled);
            }

        }
        // English is the second tier for every lookup. If English failed to load, an empty config
        // makes the fallback lookups find nothing, so callers end up with the key itself.
        fallback = languages.getOrDefault("en", new YamlConfiguration());

        // The configured defaults are only accepted when that language actually loaded. Otherwise
        // "en" is used, even if English did not load either.
        if (languages.containsKey(playerLanguage)) {
            defaultLanguage = playerLanguage;
        } else {
            plugin.getLogger().warning("No language file for player default '" + playerLanguage + "', falling back to English.");
            defaultLanguage = "en";
        }
        if (languages.containsKey(serverLanguage)) {
            consoleLanguage = serverLanguage;
        } else {
            plugin.getLogger().warning("No language file for console '" + serverLanguage + "', falling back to English.");
            consoleLanguage = "en";
        }
    }

    /** @return the default language for players */
    public static String getDefaultLanguage() {
        return defaultLanguage;
    }

    /** @return the language used for console output */
    public static String getConsoleLanguage() {
        return consoleLanguage;
    }

    /** @return the language of the given recipient: a player's own language if loaded, else the default; the console language otherwise */
    public static String languageOf(CommandSender recipient) {
        if (recipient instanceof Player player) {
            // A player's stored language is ignored if it is not currently loaded. This covers a
            // file that was removed after the player picked it.
            String lang = Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).language;
            if (lang != null && languages.containsKey(lang)) return lang;
            return defaultLanguage;
        }
        return consoleLanguage;
    }

    /** @return the default-language message for the given key, with colors translated and args substituted */
    public static String get(String key, Object... args) {
        return getIn(defaultLanguage, key, args);
    }

    /** @return the message for the given key, in the language of the recipient */
    public static String get(CommandSender recipient, String key, Object... args) {
        return getIn(languageOf(recipient), key, args);
    }

    /**
     * Message with entity placeholders, in the recipient's language.
     * <ul>
     *   <li><b>{0}</b> — the name alone</li>
     *   <li><b>{1}</b> — with indefinite article (a/an • un/une • ein/eine)</li>
     *   <li><b>{2}</b> — with definite article (the • le/la • der/die · il/la)</li>
     * </ul>
     * The name is read from the language entry <i>mobs.&lt;type&gt;</i> ("m:"/"f:"/"n:" prefix sets the gender).
     */
    public static String getMob(CommandSender recipient, String key, EntityType type) {
        return getMobIn(languageOf(recipient), key, type);
    }

    /** @see #getMob(CommandSender, String, EntityType) */
    public static String getMobIn(String language, String key, EntityType type) {
        String entry = mobEntry(language, type);
        String name = type.name().toLowerCase().replace('_', ' ');
        char gender = 'm';
        if (entry != null) {
            // An entry like "f:vache" sets the gender to 'f' and the name to "vache". An entry of
            // exactly "f:" is too short to be parsed, so it is taken as the literal name "f:".
            // Without an entry, ZOMBIE_VILLAGER becomes "zombie villager" with gender 'm'.
            if (entry.length() > 2 && entry.charAt(1) == ':') {
                gender = entry.charAt(0);
                name = entry.substring(2);
            } else {
                name = entry;
            }
        }
        String template = mobTemplate(language, key, gender);
        template = ChatColor.translateAlternateColorCodes('&', template);
        // Placeholders are filled after the color codes are translated, so '&' inside a mob name
        // is kept as typed.
        return template.replace("{0}", name)
                .replace("{1}", indefinite(language, name, gender))
                .replace("{2}", definite(language, name, gender));
    }

    /** @return the localized name of an entity type in the given language */
    public static String mobName(String language, EntityType type) {
        String entry = mobEntry(language, type);
        if (entry == null) return type.name().toLowerCase().replace('_', ' ');
        if (entry.length() > 2 && entry.charAt(1) == ':') return entry.substring(2);
        return entry;
    }

    /** @return the localized name with capitalized first letter ("Cow" / "Vache") */
    public static String mobTitle(String language, EntityType type) {
        String name = mobName(language, type);
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static String mobEntry(String language, EntityType type) {
        String path = "mobs." + type.name().toLowerCase();
        YamlConfiguration messages = languages.get(language);
        String value = messages != null ? messages.getString(path) : null;
        if (value == null && fallback != null) value = fallback.getString(path);
        return value;
    }

    /** Picks the gender-specific template variant ("..._f", "..._n") falling back to the base key. */
    private static String mobTemplate(String language, String key, char gender) {
        // Any gender char other than 'f' or 'n' uses the base key, which is the masculine one.
        String suffix = gender == 'f' ? "_f" : (gender == 'n' ? "_n" : null);

        YamlConfiguration messages = languages.get(language);
        String value = null;
        // Lookup order: the gendered key in the language, then its base key, then the same two in
        // English, and finally the key text itself.
        if (messages != null) {
            if (suffix != null) value = messages.getString(key + suffix);
            if (value == null) value = messages.getString(key);
        }
        if (value == null && fallback != null) {
            if (suffix != null) value = fallback.getString(key + suffix);
            if (value == null) value = fallback.getString(key);
        }
        return value != null ? value : key;
    }

    private static String indefinite(String language, String name, char gender) {
        // Article rules exist only for the five bundled languages. Any other language gets the
        // bare name.
        return switch (language) {
            case "en" -> (startsWithVowel(name) ? "an " : "a ") + name;
            case "fr" -> (gender == 'f' ? "une " : "un ") + name;
            // German uses the accusative masculine "einen", so templates are expected to put the
            // mob in object position.
            case "de" -> (gender == 'f' ? "eine " : (gender == 'n' ? "ein " : "einen ")) + name;
            case "es" -> (gender == 'f' ? "una " : "un ") + name;
            case "it" -> {
                if (gender == 'f') {
                    // An Italian feminine before a vowel elides, as in "un'aquila". Masculine
                    // forms never elide and switch to "uno" only before s-impure sounds.
                    yield startsWithVowel(name) ? "un'" + name : "una " + name;
                }
                yield italianSImpure(name) ? "uno " + name : "un " + name;
            }
            default -> name;
        };
    }

    private static String definite(String language, String name, char gender) {
        return switch (language) {
            case "en" -> "the " + name;
            // French elides before any vowel whatever the gender. Since 'h' is not in the vowel
            // set, "le hibou" never becomes "l'".
            case "fr" -> startsWithVowel(name) ? "l'" + name : (gender == 'f' ? "la " : "le ") + name;
            case "de" -> (gender == 'f' ? "die " : (gender == 'n' ? "das " : "der ")) + name;
            case "es" -> (gender == 'f' ? "la " : "el ") + name;
            case "it" -> {
                // Italian checks elision first, so "l'" takes priority over both gender and the
                // s-impure rule.
                if (startsWithVowel(name)) yield "l'" + name;
                if (gender == 'f') yield "la " + name;
                yield italianSImpure(name) ? "lo " + name : "il " + name;
            }
            default -> name;
        };
    }

    private static boolean startsWithVowel(String name) {
        return !name.isEmpty() && "aeiouàâáäéèêëíîïóôöúùûü".indexOf(Character.toLowerCase(name.charAt(0))) >= 0;
    }

    /** Italian rule for s-impure sounds: "lo zombie", "lo scheletro". */
    private static boolean italianSImpure(String name) {
        String lower = name.toLowerCase();
        // A lone "s" is too short for the consonant test and does not count. "sc" counts, but "sa"
        // does not.
        return lower.startsWith("z") || lower.startsWith("x") || lower.startsWith("gn") || lower.startsWith("ps")
                || (lower.length() >= 2 && lower.charAt(0) == 's' && "aeiou".indexOf(lower.charAt(1)) < 0);
    }

    /** @return the message for the given key in a specific language, with colors translated and args substituted */
    public static String getIn(String language, String key, Object... args) {
        YamlConfiguration messages = languages.get(language);
        String value = messages != null ? messages.getString(key) : null;
        if (value == null && fallback != null) value = fallback.getString(key);
        if (value == null) value = key;
        // Colors are translated before args are substituted, so '&' codes inside argument values
        // stay literal.
        value = ChatColor.translateAlternateColorCodes('&', value);
        for (int i = 0; i < args.length; i++) {
            value = value.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return value;
    }

}
