/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Minimal JSON form of Adventure components (text, translatable, colour, decorations, children). */
public final class CraftComponentJson {
    private CraftComponentJson() {
    }

    public static String serialize(Component component) {
        return toJson(component).toString();
    }

    /** Reads JSON written by {@link #serialize}; anything else is taken as legacy section text. */
    public static Component deserialize(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.startsWith("{")) {
            try {
                return fromJson(JsonParser.parseString(t).getAsJsonObject());
            } catch (RuntimeException ignored) {
                // fall through to legacy
            }
        }
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }

    private static JsonObject toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c instanceof TextComponent t) {
            o.addProperty("text", t.content());
        } else if (c instanceof TranslatableComponent t) {
            o.addProperty("translate", t.key());
            if (t.fallback() != null) o.addProperty("fallback", t.fallback());
            if (!t.arguments().isEmpty()) {
                JsonArray with = new JsonArray();
                for (TranslationArgument arg : t.arguments()) with.add(toJson(arg.asComponent()));
                o.add("with", with);
            }
        } else {
            o.addProperty("text", PlainTextComponentSerializer.plainText().serialize(c.children(List.of())));
        }
        Style s = c.style();
        TextColor color = s.color();
        if (color instanceof NamedTextColor named) o.addProperty("color", NamedTextColor.NAMES.key(named));
        else if (color != null) o.addProperty("color", color.asHexString());
        for (Map.Entry<TextDecoration, TextDecoration.State> e : s.decorations().entrySet()) {
            if (e.getValue() != TextDecoration.State.NOT_SET)
                o.addProperty(TextDecoration.NAMES.key(e.getKey()), e.getValue() == TextDecoration.State.TRUE);
        }
        if (s.insertion() != null) o.addProperty("insertion", s.insertion());
        if (!c.children().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component child : c.children()) extra.add(toJson(child));
            o.add("extra", extra);
        }
        return o;
    }

    private static Component fromJson(JsonObject o) {
        Component c;
        if (o.has("translate")) {
            List<Component> args = new ArrayList<>();
            if (o.has("with")) for (JsonElement e : o.getAsJsonArray("with")) args.add(fromJson(e.getAsJsonObject()));
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = Component.translatable(o.get("translate").getAsString(), fallback, args);
        } else {
            c = Component.text(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style.Builder style = Style.style();
        if (o.has("color")) {
            String col = o.get("color").getAsString();
            TextColor color = col.startsWith("#") ? TextColor.fromHexString(col) : NamedTextColor.NAMES.value(col);
            style.color(color);
        }
        for (TextDecoration d : TextDecoration.values()) {
            String name = TextDecoration.NAMES.key(d);
            if (o.has(name)) style.decoration(d, o.get(name).getAsBoolean());
        }
        if (o.has("insertion")) style.insertion(o.get("insertion").getAsString());
        c = c.style(style.build());
        if (o.has("extra")) {
            List<Component> children = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("extra")) children.add(fromJson(e.getAsJsonObject()));
            c = c.children(children);
        }
        return c;
    }
}
