// Stand-in for Minecraft's UnihexProvider: unifont glyphs read from a .hex file of CODEPOINT:HEXBITS lines.
package net.minecraft.client.gui.font.providers;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class UnihexProvider {
    private final Map<Integer, LineData> glyphs;

    private UnihexProvider(Map<Integer, LineData> glyphs) {
        this.glyphs = glyphs;
    }

    /** The glyphs by codepoint, in file order. */
    public Map<Integer, LineData> getGlyphs() {
        return glyphs;
    }

    public static void readFromStream(InputStream stream, ReaderOutput output) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII));
        int lineNumber = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lineNumber++;
            if (line.isBlank()) continue;
            int colon = line.indexOf(':');
            String bits = line.substring(colon + 1).trim();
            if (colon < 1 || !(bits.length() == 32 || bits.length() == 48 || bits.length() == 64)) {
                throw new IllegalArgumentException("Invalid entry at line " + lineNumber + ": expected CODEPOINT:32, 48 or 64 hex digits");
            }
            output.accept(Integer.parseInt(line.substring(0, colon), 16), new LineData(new BigInteger(bits, 16), bits.length() / 4));
        }
    }

    @FunctionalInterface
    public interface ReaderOutput {
        void accept(int codepoint, LineData glyph);
    }

    /** A glyph's 16 rows of bitWidth pixels, as one number. */
    public record LineData(BigInteger bits, int bitWidth) {
    }

    public static class Definition {
        private final ResourceLocation hexFile;

        public Definition(ResourceLocation hexFile) {
            this.hexFile = hexFile;
        }

        public UnihexProvider loadData(ResourceManager resourceManager) throws IOException {
            Map<Integer, LineData> glyphs = new LinkedHashMap<>();
            try (InputStream stream = resourceManager.getResource(hexFile).orElseThrow(() -> new FileNotFoundException(hexFile.toString())).open()) {
                // Reads the resource as one plain .hex text, while Minecraft's provider treats
                // hexFile as a zip and reads each .hex entry inside it.
                UnihexProvider.readFromStream(stream, glyphs::put);
            }
            return new UnihexProvider(glyphs);
        }
    }
}
