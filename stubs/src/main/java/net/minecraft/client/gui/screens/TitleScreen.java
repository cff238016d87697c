// Stand-in for Minecraft's TitleScreen: draws the version and copyright lines.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class TitleScreen {
    /**
     * Fixed at 854 by 480 here; the real screen takes the window's scaled size.
     */
    public final int width = 854;
    public final int height = 480;

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawString(Minecraft.getInstance().font, "Minecraft 1.21.1", 2, height - 10, 0xFFFFFF);
        guiGraphics.drawString(Minecraft.getInstance().font, "Copyright Mojang AB. Do not distribute!", width - 200, height - 10, 0xFFFFFF);
    }
}
