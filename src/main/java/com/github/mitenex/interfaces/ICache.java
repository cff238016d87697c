/*
 * Default no-op hooks for persisting a cache, or persisting then clearing it.
 */
package com.github.mitenex.interfaces;

public interface ICache {

    default void persistCache() {}

    default void persistAndClearCache() {}
}
