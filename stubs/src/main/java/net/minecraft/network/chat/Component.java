// Stand-in for Minecraft's chat component: literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text, translations resolved. */
    String getString();

    MutableComponent copy();

    /** Components as JSON, the form the status ping carries them in. */
    final class Serializer {

        private Serializer() {
        }

        public static String toJson(Component component) {
            return tree(component).toString();
        }

        public static MutableComponent fromJson(String json) {
            // Only a JSON object is accepted here; the game's parser also takes a plain string or
            // an array of components.
            return parse(JsonParser.parseString(json).getAsJsonObject());
        }

        private static JsonObject tree(Component component) {
            MutableComponent mutable = (MutableComponent) component;
            JsonObject json = new JsonObject();
            if (mutable.key() == null) {
                json.addProperty("text", mutable.text());
            } else {
                json.addProperty("translate", mutable.key());
                JsonArray with = new JsonArray();
                for (Object arg : mutable.args()) {
                    if (arg instanceof Component inner) {
                        with.add(tree(inner));
                    } else {
                        with.add(String.valueOf(arg));
                    }
                }
                json.add("with", with);
            }
            Style style = component.getStyle();
            // Only colour and insertion are written here; the game's style also carries bold,
            // italic, click and hover events and more.
            if (style.getColor() != null) {
                json.addProperty("color", style.getColor().name().toLowerCase(Locale.ROOT));
            }
            if (style.getInsertion() != null) {
                json.addProperty("insertion", style.getInsertion());
            }
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.getSiblings().forEach(sibling -> extra.add(tree(sibling)));
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent parse(JsonObject json) {
            MutableComponent component;
            if (json.has("translate")) {
                JsonArray with = json.has("with") ? json.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement arg = with.get(i);
                    args[i] = arg.isJsonObject() ? parse(arg.getAsJsonObject()) : arg.getAsString();
                }
                component = translatable(json.get("translate").getAsString(), args);
            } else {
                component = literal(json.get("text").getAsString());
            }
            Style style = Style.EMPTY;
            if (json.has("color")) {
                style = style.applyFormat(ChatFormatting.valueOf(json.get("color").getAsString().toUpperCase(Locale.ROOT)));
            }
            if (json.has("insertion")) {
                style = style.withInsertion(json.get("insertion").getAsString());
            }
            component.setStyle(style);
            if (json.has("extra")) {
                json.getAsJsonArray("extra").forEach(sibling -> component.append(parse(sibling.getAsJsonObject())));
            }
            return component;
        }
    }
}
