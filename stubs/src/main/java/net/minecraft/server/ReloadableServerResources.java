// Stand-in for Minecraft's ReloadableServerResources: the server reload of a world's data packs
// (tags, recipes, advancements, NeoForge data maps), then the loaded tags bound to their registries.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.tags.TagManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.registries.DataMapLoader;

public class ReloadableServerResources {
    private final TagManager tagManager;
    private final RecipeManager recipes = new RecipeManager();
    private final Advancements advancements = new Advancements();
    private final DataMapLoader dataMaps;

    private ReloadableServerResources(RegistryAccess registryAccess) {
        this.tagManager = new TagManager(registryAccess);
        this.dataMaps = new DataMapLoader(registryAccess);
    }

    public static ReloadableServerResources loadResources(ResourceManager manager, RegistryAccess registryAccess, boolean profiled) {
        ReloadableServerResources resources = new ReloadableServerResources(registryAccess);
        // Reloads only these four listeners and returns the resources directly; Minecraft's
        // version returns a CompletableFuture and reloads more listeners, such as functions.
        SimpleReloadInstance.create(manager, List.of(resources.tagManager, resources.recipes, resources.advancements, resources.dataMaps), profiled);
        resources.updateRegistryTags();
        return resources;
    }

    public void updateRegistryTags() {
        tagManager.getResult().forEach(result -> bindTags(result));
    }

    private static <T> void bindTags(TagManager.LoadResult<T> result) {
        result.registry().bindTags(result.tags());
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    public Map<ResourceLocation, JsonElement> getAdvancements() {
        return advancements.loaded;
    }

    public DataMapLoader getDataMaps() {
        return dataMaps;
    }

    // The server's advancements, kept as read.
    private static class Advancements extends SimpleJsonResourceReloadListener {
        private Map<ResourceLocation, JsonElement> loaded = Map.of();

        Advancements() {
            super(new Gson(), "advancement");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager manager, ProfilerFiller profiler) {
            loaded = prepared;
        }
    }
}
