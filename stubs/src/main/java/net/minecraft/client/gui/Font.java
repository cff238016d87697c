// Stand-in for Minecraft's Font: the client's font, handed to each string drawn; it renders nothing.
package net.minecraft.client.gui;

public class Font {
}
