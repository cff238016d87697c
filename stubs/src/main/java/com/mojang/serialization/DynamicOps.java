// Stand-in for Mojang DataFixerUpper's DynamicOps: the format a codec reads (here only JSON is read).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
