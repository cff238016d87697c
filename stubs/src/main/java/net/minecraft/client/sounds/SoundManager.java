// Stand-in for Minecraft's SoundManager: the sound events of every pack's sounds.json.
package net.minecraft.client.sounds;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundEventRegistration;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public class SoundManager extends SimplePreparableReloadListener<SoundManager.Preparations> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final TypeToken<Map<String, SoundEventRegistration>> SOUND_EVENT_REGISTRATION_TYPE = new TypeToken<>() {};
    private Map<ResourceLocation, List<JsonElement>> soundEvents = Map.of();

    @Override
    protected Preparations prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Preparations preparations = new Preparations();
        for (String namespace : resourceManager.getNamespaces()) {
            for (Resource resource : resourceManager.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"))) {
                try (Reader reader = resource.openAsReader()) {
                    Map<String, SoundEventRegistration> map = GsonHelper.fromJson(GSON, reader, SOUND_EVENT_REGISTRATION_TYPE);
                    map.forEach((name, registration) -> preparations.handleRegistration(ResourceLocation.fromNamespaceAndPath(namespace, name), registration));
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Invalid sounds.json in resourcepack: '{}'", resource.sourcePackId(), e);
                }
            }
        }
        return preparations;
    }

    @Override
    protected void apply(Preparations preparations, ResourceManager resourceManager, ProfilerFiller profiler) {
        soundEvents = preparations.registry;
    }

    /** The sounds of each event, in the order the packs give them. */
    public Map<ResourceLocation, List<JsonElement>> getSoundEvents() {
        return soundEvents;
    }

    protected static class Preparations {
        final Map<ResourceLocation, List<JsonElement>> registry = new HashMap<>();

        void handleRegistration(ResourceLocation location, SoundEventRegistration registration) {
            if (registration.replace() || !registry.containsKey(location)) {
                // Keeps only the raw sound list; Minecraft builds a WeighedSoundEvents here that
                // also holds the registration's subtitle.
                registry.put(location, new ArrayList<>());
            }
            if (registration.sounds() != null) registry.get(location).addAll(registration.sounds());
        }
    }
}
