// Stand-in for Minecraft's Language: translations by key, read from lang/*.json.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public abstract class Language {
    private static final Pattern UNSUPPORTED_FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");

    /** Plain string values go to the output; other values (NeoForge's component translations) to componentOutput. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output, BiConsumer<String, Component> componentOutput) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                output.accept(entry.getKey(), UNSUPPORTED_FORMAT_PATTERN.matcher(value.getAsString()).replaceAll("%$1s"));
            } else {
                // Wraps the raw JSON text as a literal, whereas NeoForge decodes such values as
                // chat components.
                componentOutput.accept(entry.getKey(), Component.literal(value.toString()));
            }
        }
    }

    public abstract String getOrDefault(String key, String defaultValue);
}
