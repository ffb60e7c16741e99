// Stand-in for Minecraft's Font: nothing is drawn, so it only stands in as a type.
package net.minecraft.client.gui;

public class Font {
}
