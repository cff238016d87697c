// Stand-in for Minecraft's GuiGraphics: prints each string drawn, in place of rendering it.
package net.minecraft.client.gui;

public class GuiGraphics {
    /**
     * Returns x unchanged; the game returns the x just past the drawn text.
     */
    public int drawString(Font font, String text, int x, int y, int color) {
        System.out.println("[screen] " + text);
        return x;
    }
}
