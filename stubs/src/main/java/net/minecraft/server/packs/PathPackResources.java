// Stand-in for Minecraft's PathPackResources: a pack that is a folder.
package net.minecraft.server.packs;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class PathPackResources extends AbstractPackResources {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        super(location);
        this.root = root;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return file(root.resolve(String.join("/", elements)));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        // Resolves the path without checking its segments; Minecraft validates them first and
        // rejects invalid paths.
        return file(root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath()));
    }

    @Nullable
    static IoSupplier<InputStream> file(Path path) {
        return Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        listPath(namespace, root.resolve(type.getDirectory()).resolve(namespace), path, output);
    }

    static void listPath(String namespace, Path namespaceDir, String path, ResourceOutput output) {
        try (Stream<Path> files = Files.walk(namespaceDir.resolve(path))) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String relative = namespaceDir.relativize(file).toString().replace('\\', '/');
                ResourceLocation location = ResourceLocation.tryBuild(namespace, relative);
                if (location == null) {
                    LOGGER.error("Invalid path in pack: {}:{}, ignoring", namespace, relative);
                } else {
                    output.accept(location, IoSupplier.create(file));
                }
            });
        } catch (NoSuchFileException ignored) {
            // nothing under this path
        } catch (IOException e) {
            LOGGER.error("Failed to list path {}", path, e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        try (Stream<Path> dirs = Files.list(root.resolve(type.getDirectory()))) {
            // Invalid folder names are dropped silently; Minecraft logs a warning for each one.
            dirs.filter(Files::isDirectory).map(dir -> dir.getFileName().toString())
                    .filter(ResourceLocation::isValidNamespace).forEach(namespaces::add);
        } catch (NoSuchFileException ignored) {
            // no folder of this type
        } catch (IOException e) {
            LOGGER.error("Failed to list namespaces of {}", root, e);
        }
        return namespaces;
    }

    @Override
    public void close() {
    }
}
