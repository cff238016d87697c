/*
 * Replaces ClientLanguage.loadFrom, when GlobalCache.isEnabled is set, with a version that reads
 * each language's lang/<code>.json from every namespace through ParallelUtil.forEach and builds
 * the ClientLanguage itself, cancelling the original. Definitions are processed in list order, so
 * keys from a later language overwrite earlier ones. Any exception that escapes the loop is logged
 * and no return value is set, which lets the original loadFrom run instead.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.google.common.collect.ImmutableMap;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.i18n.I18nManager;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLanguage.class)
public class ClientLanguageMixin {
    @Unique
    private static final Logger lightspeed$LOGGER = LogUtils.getLogger();

    @Inject(method = "loadFrom", at = @At("HEAD"), cancellable = true)
    private static void parallelLoadFrom(ResourceManager resourceManager, List<String> definitions, boolean rightToLeft,
                                         CallbackInfoReturnable<ClientLanguage> cir)
    {
        if (!GlobalCache.isEnabled) return;
        try {
            // The maps are concurrent because the per-namespace callbacks write into them and may
            // do so from several threads.
            Map<String, String> map = new ConcurrentHashMap<>();
            Map<String, Component> componentMap = new ConcurrentHashMap<>();
            Set<String> namespaces = resourceManager.getNamespaces();
            for (String fileName : definitions) {
                // For example, the definition en_us yields the path lang/en_us.json, which is
                // looked up in every namespace.
                String path = String.format(Locale.ROOT, "lang/%s.json", fileName);
                // Translations from the mod loader are optional; failures are ignored
                try {
                    // Loaded before the pack files for the same language, so pack entries
                    // overwrite loader entries that have the same key.
                    map.putAll(I18nManager.loadTranslations(fileName));
                } catch(Throwable t) {}
                ParallelUtil.forEach(namespaces, (String namespace) -> {
                    try {
                        ResourceLocation resourceLocation = ResourceLocation.fromNamespaceAndPath(namespace, path);
                        List<Resource> resources = resourceManager.getResourceStack(resourceLocation);
                        for(Resource resource : resources) {
                            try (InputStream inputStream = resource.open()) {
                                // Resources in a stack are read in the order getResourceStack
                                // returns them, so later ones overwrite earlier keys. Across
                                // namespaces, which value wins for a shared key depends on the
                                // order in which ParallelUtil.forEach runs the callbacks.
                                Language.loadFromJson(inputStream, map::put, componentMap::put);
                            } catch (IOException e) {
                                lightspeed$LOGGER.warn("Failed to load translations for {} from pack {}", fileName, resource.sourcePackId(), e);
                            }
                        }
                    } catch(Exception exception) {
                        // Only the exception text is logged; this namespace is skipped and the
                        // others continue.
                        lightspeed$LOGGER.warn("Skipped language file: {}:{} ({})", namespace, path, exception.toString());
                    }
                });
            }
            // Immutable copies of the merged maps; rightToLeft is passed through unchanged.
            cir.setReturnValue(new ClientLanguage(ImmutableMap.copyOf(map), rightToLeft, ImmutableMap.copyOf(componentMap)));
        } catch(Exception e) {
            lightspeed$LOGGER.warn("[Lightspeed] Parallel language loading failed, falling back to original", e);
        }
    }
}
