// Stand-in for NeoForge's ConditionalOps: JSON ops carrying the condition context, and the codec
// wrapper that skips a value whose "neoforge:conditions" are not met.
package net.neoforged.neoforge.common.conditions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ConditionalOps<T> implements DynamicOps<T> {
    public static final String DEFAULT_CONDITIONS_KEY = "neoforge:conditions";
    private final ICondition.IContext context;

    public ConditionalOps(ICondition.IContext context) {
        this.context = context;
    }

    public static <A> Codec<Optional<WithConditions<A>>> createConditionalCodecWithConditions(Codec<A> codec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Optional<WithConditions<A>>> parse(DynamicOps<T> ops, T input) {
                List<ICondition> conditions = new ArrayList<>();
                // Conditions are read here only when the input is a Gson JsonObject, whereas
                // NeoForge reads the conditions key through the ops' generic map view, so other
                // formats are checked there too.
                if (input instanceof JsonObject json && json.has(DEFAULT_CONDITIONS_KEY)) {
                    try {
                        for (JsonElement condition : json.getAsJsonArray(DEFAULT_CONDITIONS_KEY)) {
                            conditions.add(ICondition.fromJson(condition.getAsJsonObject()));
                        }
                    } catch (RuntimeException e) {
                        return DataResult.error(e::toString);
                    }
                    ICondition.IContext context = ops instanceof ConditionalOps<?> conditional ? conditional.context : ICondition.IContext.EMPTY;
                    if (!conditions.stream().allMatch(condition -> condition.test(context))) {
                        return DataResult.success(Optional.empty());
                    }
                }
                return codec.parse(ops, input).map(value -> Optional.of(new WithConditions<>(conditions, value)));
            }
        };
    }
}
