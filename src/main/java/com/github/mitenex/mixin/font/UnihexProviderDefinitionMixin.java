/*
 * Wraps the unihex font reader so that large hex data is parsed in parallel. The data is split
 * into up to 16 chunks that each end on a newline, and each chunk is fed through the original
 * reader. Each chunk's entries go into its own list, stored in a concurrent map under the chunk's
 * index. The lists are then replayed into the real output in chunk order, so entries keep their
 * file order. If the GlobalCache flags are off, the data is under 256 KiB, or fewer than two
 * processors are available, the original read is used instead.
 */
package com.github.mitenex.mixin.font;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.IntStream;

import net.minecraft.client.gui.font.providers.UnihexProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(UnihexProvider.Definition.class)
public abstract class UnihexProviderDefinitionMixin {

    @Unique
    private static final int lightspeed$MIN_PARALLEL_HEX_BYTES = 256 * 1024;

    @WrapOperation(method = "loadData",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/font/providers/UnihexProvider;readFromStream(Ljava/io/InputStream;Lnet/minecraft/client/gui/font/providers/UnihexProvider$ReaderOutput;)V"))
    private void lightspeed$parallelReadHex(InputStream stream, UnihexProvider.ReaderOutput output,
                                            Operation<Void> original) throws IOException {
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelFontLoad) {
            original.call(stream, output);
            return;
        }

        // The whole stream is buffered so it can be sliced by byte offset; the fallback below
        // re-wraps the same bytes because the stream is now consumed.
        byte[] data = stream.readAllBytes();
        int chunkCount = Math.min(16, Runtime.getRuntime().availableProcessors());
        if (data.length < lightspeed$MIN_PARALLEL_HEX_BYTES || chunkCount < 2) {
            original.call(new ByteArrayInputStream(data), output);
            return;
        }

        // bounds[i] is where chunk i starts and bounds[i+1] is where it ends. For example, with
        // 1,000,000 bytes and 4 chunks, the first target is 250,000; if the next '\n' is at
        // 250,010, chunk 1 starts at 250,011, at the start of a line.
        int[] bounds = new int[chunkCount + 1];
        bounds[chunkCount] = data.length;
        for (int i = 1; i < chunkCount; i++) {
            int target = (int) ((long) data.length * i / chunkCount);
            // Math.max keeps the bounds non-decreasing when the previous scan passed this target,
            // which can leave a chunk empty. If no newline remains, the bound becomes data.length.
            int position = Math.max(target, bounds[i - 1]);
            while (position < data.length && data[position] != '\n') position++;
            bounds[i] = Math.min(position + 1, data.length);
        }

        ConcurrentMap<Integer, List<Map.Entry<Integer, UnihexProvider.LineData>>> byChunk
                = new ConcurrentHashMap<>(chunkCount);
        List<Integer> indices = IntStream.range(0, chunkCount).boxed().toList();
        ParallelUtil.forEach(indices, chunkIndex -> {
            int start = bounds[chunkIndex];
            int length = bounds[chunkIndex + 1] - start;
            // Empty chunks store nothing, so their map entry stays absent.
            if (length <= 0) return;
            List<Map.Entry<Integer, UnihexProvider.LineData>> chunkEntries = new ArrayList<>(8192);
            try {
                original.call(new ByteArrayInputStream(data, start, length),
                        (UnihexProvider.ReaderOutput) (codepoint, lineData)
                                -> chunkEntries.add(new AbstractMap.SimpleImmutableEntry<>(codepoint, lineData)));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byChunk.put(chunkIndex, chunkEntries);
        }, 2);
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            List<Map.Entry<Integer, UnihexProvider.LineData>> parsed = byChunk.get(chunk);
            // Null for chunks skipped as empty.
            if (parsed == null) continue;
            for (Map.Entry<Integer, UnihexProvider.LineData> line : parsed) {
                output.accept(line.getKey(), line.getValue());
            }
        }
    }
}
