// Stand-in for Minecraft's ClientLanguage: the client's translations, from every pack's lang files.
package net.minecraft.client.resources.language;

import com.google.common.collect.ImmutableMap;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.i18n.I18nManager;

import org.slf4j.Logger;

/**
 * Only lookup and the whole map are answered here; the real class also implements has,
 * isDefaultRightToLeft and getVisualOrder.
 */
public class ClientLanguage extends Language {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<String, String> storage;
    private final boolean defaultRightToLeft;
    private final Map<String, Component> componentStorage;

    public ClientLanguage(Map<String, String> storage, boolean defaultRightToLeft, Map<String, Component> componentStorage) {
        this.storage = storage;
        this.defaultRightToLeft = defaultRightToLeft;
        this.componentStorage = componentStorage;
    }

    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> filenames, boolean defaultRightToLeft) {
        Map<String, String> map = new HashMap<>();
        Map<String, Component> components = new HashMap<>();
        for (String filename : filenames) {
            String path = String.format(Locale.ROOT, "lang/%s.json", filename);
            map.putAll(I18nManager.loadTranslations(filename));
            for (String namespace : resourceManager.getNamespaces()) {
                try {
                    ResourceLocation location = ResourceLocation.fromNamespaceAndPath(namespace, path);
                    appendFrom(filename, resourceManager.getResourceStack(location), map, components);
                } catch (Exception e) {
                    LOGGER.warn("Skipped language file: {}:{} ({})", namespace, path, e.toString());
                }
            }
        }
        return new ClientLanguage(ImmutableMap.copyOf(map), defaultRightToLeft, ImmutableMap.copyOf(components));
    }

    private static void appendFrom(String languageName, List<Resource> resources, Map<String, String> output, Map<String, Component> components) {
        for (Resource resource : resources) {
            try (InputStream stream = resource.open()) {
                Language.loadFromJson(stream, output::put, components::put);
            } catch (IOException e) {
                LOGGER.warn("Failed to load translations for {} from pack {}", languageName, resource.sourcePackId(), e);
            }
        }
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        return storage.getOrDefault(key, defaultValue);
    }

    public Map<String, String> getLanguageData() {
        return storage;
    }
}
