package com.github.mitenex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mitenex.cache.GlobalCache;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path gameDir;

    @AfterEach
    void restoreDefaults() throws Exception {
        TestGame.loadConfig(gameDir, "");
        GlobalCache.isEnabled = true;
    }

    @Test
    void configFileSwitchesReachGlobalCacheOnLoading() throws Exception {
        TestGame.loadConfig(gameDir, "enableParallelRecipeApply = false\n");
        assertFalse(GlobalCache.enableParallelRecipeApply);
        assertTrue(GlobalCache.enableParallelSoundLoad);
    }
}
