// Stand-in for Minecraft's Recipe: a recipe of a given type with its result, decoded from JSON
// (the type parameter is the recipe input type of the real interface).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.neoforged.neoforge.common.conditions.ConditionalOps;
import net.neoforged.neoforge.common.conditions.WithConditions;

public record Recipe<T>(ResourceLocation type, JsonElement result) {
    public static final Codec<Recipe<?>> CODEC = new Codec<>() {
        @Override
        public <O> DataResult<Recipe<?>> parse(DynamicOps<O> ops, O input) {
            if (!(input instanceof JsonObject json) || !json.has("result")) {
                return DataResult.error(() -> "Not a recipe with a result: " + input);
            }
            try {
                return DataResult.success(new Recipe<>(ResourceLocation.parse(GsonHelper.getAsString(json, "type")), json.get("result")));
            } catch (RuntimeException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };
    public static final Codec<Optional<WithConditions<Recipe<?>>>> CONDITIONAL_CODEC = ConditionalOps.createConditionalCodecWithConditions(CODEC);
}
