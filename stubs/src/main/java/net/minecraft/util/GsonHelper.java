// Stand-in for Minecraft's GsonHelper: JSON reading helpers.
package net.minecraft.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;

public class GsonHelper {
    public static <T> T fromJson(Gson gson, Reader reader, Class<T> type) {
        return fromJson(gson, reader, TypeToken.get(type));
    }

    public static <T> T fromJson(Gson gson, Reader reader, TypeToken<T> type) {
        T value = gson.fromJson(reader, type);
        if (value == null) throw new JsonParseException("JSON data was null or empty");
        return value;
    }

    public static String getAsString(JsonObject json, String member) {
        // For these cases the game throws JsonSyntaxException, a subclass of JsonParseException,
        // while this stub throws the base type.
        if (!json.has(member) || !json.get(member).isJsonPrimitive()) throw new JsonParseException("Missing " + member + ", expected to find a string");
        return json.get(member).getAsString();
    }

    public static String getAsString(JsonObject json, String member, String fallback) {
        return json.has(member) ? getAsString(json, member) : fallback;
    }
}
