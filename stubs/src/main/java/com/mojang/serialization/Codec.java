// Stand-in for Mojang DataFixerUpper's Codec: decodes a value from data of the given ops.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
