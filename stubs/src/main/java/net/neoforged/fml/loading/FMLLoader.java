// Stand-in for NeoForge's FML loader and its Mixin launcher: applies the Mixin configs named by the
// mods.toml files on the class path to classes as they load, finds the mods of the class path and of
// <gameDir>/mods, constructs each class-path mod's @Mod class with its own bus and loads its configs.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class FMLLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static boolean mixinStarted;

    /** Starts Mixin; must run before any class a Mixin targets is loaded. */
    public static synchronized void startMixin() throws Exception {
        if (mixinStarted) return;
        mixinStarted = true;
        MixinBootstrap.init();
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        for (URL url : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            for (Config mixin : list(readToml(url.openStream()), "mixins")) {
                Mixins.addConfiguration(mixin.get("config"));
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        ThreadLocal<Boolean> transforming = ThreadLocal.withInitial(() -> false);
        // Classes are rewritten through a Java agent here; FML applies Mixin inside its own
        // transforming class loader.
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || transforming.get()) return null;
                transforming.set(true);
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    LOGGER.error("Mixin could not transform {}", name, t);
                    return null;
                } finally {
                    transforming.set(false);
                }
            }
        });
    }

    /** Finds the mods, fills the ModList, constructs the class-path mods and loads their configs. */
    public static List<ModContainer> loadMods(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Map<String, ModList.ModFile> mods = new LinkedHashMap<>();
        List<ModList.ModFile> classPathMods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            Path root = root(url.toURI());
            for (Config mod : list(readToml(url.openStream()), "mods")) {
                ModList.ModFile file = new ModList.ModFile(mod.get("modId"), mod.getOrElse("version", "1"), root);
                mods.put(file.modId(), file);
                classPathMods.add(file);
            }
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path path : files.sorted().toList()) {
                    // Mods in the mods folder are only listed here; they are never constructed and
                    // their Mixin configs are never added, unlike FML, which loads them.
                    for (Config mod : list(readModsToml(path), "mods")) {
                        mods.put(mod.get("modId"), new ModList.ModFile(mod.get("modId"), mod.getOrElse("version", "1"), path));
                    }
                }
            }
        }
        ModList.set(mods);
        LOGGER.info("Found {} mods: {}", mods.size(), mods.keySet());

        List<ModContainer> containers = new ArrayList<>();
        // Mods are constructed in class-path order without dependency sorting or version checks,
        // unlike FML.
        for (ModList.ModFile file : classPathMods) {
            String modClass = findModClass(file.path(), file.modId());
            if (modClass == null) continue;
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(file.modId(), bus);
            // Only the (IEventBus, ModContainer) constructor is tried here; FML also accepts other
            // parameter sets, such as none or one with a Dist.
            Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, container);
            for (ModConfig config : container.getConfigs()) {
                config.load();
            }
            containers.add(container);
        }
        return containers;
    }

    private static Config readModsToml(Path modFile) throws IOException {
        if (Files.isDirectory(modFile)) {
            Path toml = modFile.resolve(MODS_TOML);
            return Files.exists(toml) ? readToml(Files.newInputStream(toml)) : null;
        }
        try (ZipFile zip = new ZipFile(modFile.toFile())) {
            var entry = zip.getEntry(MODS_TOML);
            return entry == null ? null : readToml(zip.getInputStream(entry));
        }
    }

    private static Config readToml(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return TomlFormat.instance().createParser().parse(reader);
        }
    }

    private static List<Config> list(Config toml, String key) {
        return toml == null ? List.of() : toml.getOrElse(key, List.of());
    }

    private static Path root(URI tomlUri) throws IOException {
        if ("jar".equals(tomlUri.getScheme())) {
            try {
                FileSystems.getFileSystem(tomlUri);
            } catch (FileSystemNotFoundException e) {
                FileSystems.newFileSystem(tomlUri, Map.of());
            }
        }
        return Path.of(tomlUri).getParent().getParent();
    }

    // Reads the class files under a mod's root, without loading them, for the @Mod class of the mod id.
    private static String findModClass(Path root, String modId) throws IOException {
        String descriptor = Type.getDescriptor(Mod.class);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    // Because the annotation values must be exactly the value and the id, an @Mod
                    // that also sets dist is never matched here, while FML uses such a class on
                    // its side.
                    if (annotation.desc.equals(descriptor) && List.of("value", modId).equals(annotation.values)) {
                        return Type.getObjectType(node.name).getClassName();
                    }
                }
            }
        }
        return null;
    }
}
