/*
 * Checks how the client config reaches the static switches: on loading, on a fresh game directory,
 * on a later edit of the file, through fastStartupMode and the mod blacklist, into ParallelUtil's
 * pool and threshold, and as class preloading at startup. The switches are static fields shared by
 * every test, so restoreDefaults removes the test mods, empties the config, reloads and turns
 * caching back on after each test. The preloading check starts a child JVM that runs main and
 * reports through a printed line.
 */
package com.github.mitenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ClassLoadingUtil;
import com.github.mitenex.util.ParallelUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MainTest {
    private static final List<String> SWITCHES = TestGame.SWITCHES;

    @AfterEach
    void restoreDefaults() throws Exception {
        TestGame.delete("mods");
        TestGame.write("config/lightspeed-client.toml", "");
        FMLLoader.loadMods(TestGame.GAME_DIR);
        GlobalCache.isEnabled = true;
    }

    private static String allSwitches(boolean value) {
        // Builds one line per switch, such as "enableParallelTagLoad = false" followed by a
        // newline.
        return SWITCHES.stream().map(name -> name + " = " + value + "\n").collect(Collectors.joining());
    }

    private static boolean flag(String name) throws ReflectiveOperationException {
        // enableClassPreloading is the one switch held in ClassLoadingUtil; every other name must
        // match a public static boolean field of GlobalCache, or getField throws.
        return name.equals("enableClassPreloading") ? ClassLoadingUtil.enableClassPreloading : GlobalCache.class.getField(name).getBoolean(null);
    }

    @Test
    void everySwitchReachesItsFlagOnLoadingAndAgainOnReloading() throws Exception {
        TestGame.loadConfig(allSwitches(false));
        for (String name : SWITCHES) assertFalse(flag(name), name);
        // Loading also creates the has-resource cache directory under the game directory.
        assertTrue(Files.isDirectory(TestGame.GAME_DIR.resolve("lightspeed-cache/1.21.1/has-resource")));

        Path freshGame = Files.createTempDirectory(TestGame.GAME_DIR, "fresh");
        Path config = freshGame.resolve("config/lightspeed-client.toml");
        // The fresh directory has no config, so loading writes one with defaults, including
        // parallelThreshold = 32 and every switch on.
        FMLLoader.loadMods(freshGame);
        assertTrue(Files.readString(config).contains("parallelThreshold = 32"));
        for (String name : SWITCHES) assertTrue(flag(name), name);

        Thread.sleep(20);
        TestGame.write(TestGame.GAME_DIR.relativize(config).toString(), "[client]\n" + allSwitches(false));
        // Waits up to 50 × 100 ms for the edit to apply, using enableParallelDataMapLoad as the
        // signal, before checking all the switches.
        for (int i = 0; i < 50 && flag("enableParallelDataMapLoad"); i++) Thread.sleep(100);
        for (String name : SWITCHES) assertFalse(flag(name), name);
    }

    @Test
    void fastStartupModeTurnsCachingOff() throws Exception {
        TestGame.loadConfig("fastStartupMode = true\n");
        assertFalse(GlobalCache.isEnabled);
    }

    @Test
    void blacklistsForceSwitchesOffOnlyWhileTheirModIsLoaded() throws Exception {
        TestGame.write("mods/examplemod/META-INF/neoforge.mods.toml", "[[mods]]\nmodId=\"examplemod\"\n");
        TestGame.write("mods/kubejs/META-INF/neoforge.mods.toml", "[[mods]]\nmodId=\"kubejs\"\n");
        // Entries are mod:switch. The entries for othermod, which is not loaded, and the one with
        // a blank mod id leave their switches on. The unknown switch name does not stop the load,
        // and caching stays on.
        TestGame.write("config/lightspeed-client.toml", "[client]\noptimizationModBlacklist = [\"examplemod:enableParallelRecipeApply\","
                + " \"examplemod:\", \":enableParallelTagLoad\", \"examplemod:noSuchOption\", \"othermod\", \"othermod:enableParallelSoundLoad\"]\n");
        FMLLoader.loadMods(TestGame.GAME_DIR);
        assertFalse(GlobalCache.enableParallelRecipeApply);
        assertFalse(GlobalCache.enableParallelModelBaking);
        assertTrue(GlobalCache.enableParallelTagLoad);
        assertTrue(GlobalCache.enableParallelSoundLoad);
        assertTrue(GlobalCache.isEnabled);

        // A bare mod id and ExampleMod:all both turn every switch and caching off, so the mod
        // match ignores case and all stands for every switch.
        for (String entry : List.of("examplemod", "ExampleMod:all")) {
            TestGame.write("config/lightspeed-client.toml", "[client]\noptimizationModBlacklist = [\"" + entry + "\"]\n");
            FMLLoader.loadMods(TestGame.GAME_DIR);
            for (String name : SWITCHES) assertFalse(flag(name), entry + " " + name);
            assertFalse(GlobalCache.isEnabled);
            // Set back by hand so that the second entry starts with caching on.
            GlobalCache.isEnabled = true;
        }
    }

    @Test
    void parallelismAndThresholdReachParallelUtil() throws Exception {
        Field parallelism = ParallelUtil.class.getDeclaredField("cachedParallelism");
        Field pool = ParallelUtil.class.getDeclaredField("cpuPool");
        parallelism.setAccessible(true);
        pool.setAccessible(true);
        ParallelUtil.shutdown();
        // Dropping the pool and resetting cachedParallelism to -1, here and in finally, makes the
        // next config decide the pool's size.
        parallelism.setInt(null, -1);
        try {
            TestGame.loadConfig("parallelismLevel = 3\nparallelThreshold = 2\n");
            Set<Thread> threads = ConcurrentHashMap.newKeySet();
            ParallelUtil.forEach(List.of(1, 2), i -> threads.add(Thread.currentThread()));
            // Two items at threshold 2 go to the pool, so the caller's thread handles none of
            // them.
            assertFalse(threads.contains(Thread.currentThread()));
            assertEquals(3, ((ForkJoinPool) pool.get(null)).getParallelism());

            TestGame.loadConfig("parallelThreshold = 3\n");
            threads.clear();
            ParallelUtil.forEach(List.of(1, 2), i -> threads.add(Thread.currentThread()));
            // With threshold 3 the same two items run on the caller alone, so work goes parallel
            // only when its size reaches the threshold.
            assertEquals(Set.of(Thread.currentThread()), threads);
        } finally {
            ParallelUtil.shutdown();
            parallelism.setInt(null, -1);
        }
    }

    @Test
    void classPreloadingStartsWithMainUnlessTheFastStartupPropertyIsSet() throws Exception {
        assertTrue(preloadedInNewJvm(false));
        assertFalse(preloadedInNewJvm(true));
    }

    private static boolean preloadedInNewJvm(boolean fastStartup) throws Exception {
        Path gameDir = Files.createTempDirectory(TestGame.GAME_DIR, "preload");
        // Runs main in a new JVM on the same class path; allowAttachSelf lets ByteBuddyAgent
        // attach to its own JVM, and lightspeed.fastStartup picks the mode.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.attach.allowAttachSelf=true", "-Dlightspeed.fastStartup=" + fastStartup,
                "-cp", System.getProperty("java.class.path"), MainTest.class.getName(), gameDir.toString())
                .redirectErrorStream(true).start();
        // Reads all output before waiting, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output.contains("TagLoader loaded: true");
    }

    /** In a new JVM: loads the mods as the game does, then tells whether a preloaded class got loaded. */
    public static void main(String[] args) throws Exception {
        FMLLoader.startMixin();
        FMLLoader.loadMods(Path.of(args[0]));
        boolean loaded = false;
        // Polls up to 30 × 100 ms, since the preloaded class can appear after loadMods returns.
        for (int i = 0; i < 30 && !loaded; i++) {
            Thread.sleep(100);
            loaded = Arrays.stream(ByteBuddyAgent.getInstrumentation().getAllLoadedClasses())
                    .anyMatch(c -> c.getName().equals("net.minecraft.tags.TagLoader"));
        }
        System.out.println("TagLoader loaded: " + loaded);
    }
}
