// Stand-in for Minecraft's FilePackResources: a pack that is a zip file.
package net.minecraft.server.packs;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class FilePackResources extends AbstractPackResources {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final File file;
    private ZipFile zipFile;

    public FilePackResources(PackLocationInfo location, File file) {
        super(location);
        this.file = file;
    }

    @Nullable
    private synchronized ZipFile getOrCreateZipFile() {
        if (zipFile == null) {
            try {
                // After a failed open, zipFile stays null, so every later call retries and logs
                // again; Minecraft remembers the failure and stops trying.
                zipFile = new ZipFile(file);
            } catch (IOException e) {
                LOGGER.error("Failed to open pack {}", file, e);
            }
        }
        return zipFile;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return getResource(String.join("/", elements));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return getResource(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    @Nullable
    private IoSupplier<InputStream> getResource(String path) {
        ZipFile zip = getOrCreateZipFile();
        ZipEntry entry = zip == null ? null : zip.getEntry(path);
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        ZipFile zip = getOrCreateZipFile();
        if (zip == null) return Set.of();
        Set<String> namespaces = new HashSet<>();
        String prefix = type.getDirectory() + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            int slash = name.indexOf('/', prefix.length());
            if (name.startsWith(prefix) && slash > prefix.length()) {
                String namespace = name.substring(prefix.length(), slash);
                // Invalid namespaces are dropped silently here; Minecraft logs a warning for each
                // one.
                if (ResourceLocation.isValidNamespace(namespace)) namespaces.add(namespace);
            }
        }
        return namespaces;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = getOrCreateZipFile();
        if (zip == null) return;
        String namespaceDir = type.getDirectory() + "/" + namespace + "/";
        String prefix = namespaceDir + path + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                ResourceLocation location = ResourceLocation.tryBuild(namespace, entry.getName().substring(namespaceDir.length()));
                if (location != null) output.accept(location, () -> zip.getInputStream(entry));
            }
        }
    }

    @Override
    public synchronized void close() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignored) {
                // closing a read-only zip
            }
            zipFile = null;
        }
    }
}
