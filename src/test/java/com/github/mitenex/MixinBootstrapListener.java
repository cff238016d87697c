package com.github.mitenex;

import net.neoforged.fml.loading.FMLLoader;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Starts the stand-in loader's Mixin before any test class, and so any Mixin target, is loaded. */
public class MixinBootstrapListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            // This runs once per launcher session. Classes loaded before Mixin starts would stay
            // untransformed.
            FMLLoader.startMixin();
        } catch (Exception e) {
            // The listener method cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
