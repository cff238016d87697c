/*
 * Adds a launch-time label to the title screen: after each vanilla render, while the client
 * setting is on, it draws in white at the top left how long ago the JVM started, in seconds.
 */
package com.github.mitenex.mixin.gui;

import com.github.mitenex.config.LightspeedConfig;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {

    // Time from the JVM's start to the first title screen, taken once.
    @Unique
    private static long lightspeed$launchMillis = -1;

    @Inject(method = "render", at = @At("TAIL"))
    private void lightspeed$drawLaunchTime(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!LightspeedConfig.CLIENT.showLaunchTime.get()) return;
        // -1 marks the value unmeasured; the first render with the setting on fixes it for every
        // later render and title screen.
        if (lightspeed$launchMillis < 0) {
            lightspeed$launchMillis = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime();
        }
        // Locale.ROOT keeps a dot as the decimal mark in any locale; 4520 ms prints as "Launched
        // in 4.52 s".
        guiGraphics.drawString(Minecraft.getInstance().font, String.format(Locale.ROOT, "Launched in %.2f s", lightspeed$launchMillis / 1000.0), 2, 2, 0xFFFFFF);
    }
}
