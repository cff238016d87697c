// Stand-in for Minecraft's VanillaPackResources: the built-in "minecraft" pack, here read from a folder.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public class VanillaPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public VanillaPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return PathPackResources.file(root.resolve(String.join("/", elements)));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return PathPackResources.file(root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        PathPackResources.listPath(namespace, root.resolve(type.getDirectory()).resolve(namespace), path, output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return Set.of(ResourceLocation.DEFAULT_NAMESPACE);
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
        return AbstractPackResources.getMetadataFromRoot(this, serializer);
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }
}
