/*
 * Declares the mod's client settings as a NeoForge config spec: a title-screen launch-time toggle,
 * switches for startup caching and for many parallel reload paths, two integer tuning limits, a
 * profiling-log switch, and two mod-ID lists. The static initializer builds the spec once by
 * running the nested Client constructor against a fresh builder. It then exposes both the
 * resulting spec and the Client holder as constants. Other code reads settings through the typed
 * handles on CLIENT, while CLIENT_SPEC carries the keys, defaults and validators for the config
 * system. Handles can be read only after that spec has been loaded.
 */
package com.github.mitenex.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Never instantiated for its values; both constants are assigned exactly once in the static block,
 * so every caller shares the same spec and the same handles.
 */
public class LightspeedConfig
{
    /**
     * Built spec holding every key, comment, default and validator that the Client constructor
     * registered on the builder.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    /**
     * Typed handles into CLIENT_SPEC. Each handle's get() returns the currently loaded value
     * rather than a snapshot taken here, so a caller that stores the result will not see later
     * config reloads.
     */
    public static final Client CLIENT;

    static
    {
        // configure calls Client::new with the new builder and then builds the spec from every
        // define made during that call. It returns the Client as the left element and the spec as
        // the right.
        final Pair<Client, ModConfigSpec> specPair = new ModConfigSpec.Builder().configure(Client::new);
        // Both finals come from the same pair, which keeps the handles in CLIENT bound to this
        // exact spec instance.
        CLIENT_SPEC = specPair.getRight();
        CLIENT = specPair.getLeft();
    }

    /**
     * Each handle is created by one define call in the constructor. Because the fields are final,
     * a field without a matching call would not compile, and a key without a field could not be
     * read.
     */
    public static class Client
    {
        /**
         * Display-only toggle, kept apart from the performance switches that follow.
         */
        public final ModConfigSpec.BooleanValue showLaunchTime;

        /**
         * Startup switches. Of these, only fastStartupMode defaults to false, and its key comment
         * describes it as a broad off switch rather than a single feature.
         */
        public final ModConfigSpec.BooleanValue enableClassPreloading;
        public final ModConfigSpec.BooleanValue enablePackMetadataCache;
        public final ModConfigSpec.BooleanValue fastStartupMode;

        /**
         * Integer tuning values. The spec range-checks both, so consumers see parallelismLevel
         * only within 0..32 and parallelThreshold only within 1..1000.
         */
        public final ModConfigSpec.IntValue parallelismLevel;
        public final ModConfigSpec.IntValue parallelThreshold;
        /**
         * Per-feature switches for the parallel reload paths. The constructor gives every one of
         * these enable* flags a default of true.
         */
        public final ModConfigSpec.BooleanValue enableParallelModelBaking;
        public final ModConfigSpec.BooleanValue enableParallelModelDispatch;
        /**
         * Lists of mod IDs. The validators given in the constructor pass only String elements, so
         * a number or table in the file fails validation.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> parallelModelBakingModBlacklist;
        public final ModConfigSpec.ConfigValue<List<? extends String>> optimizationModBlacklist;
        public final ModConfigSpec.BooleanValue enableParallelJsonReload;
        public final ModConfigSpec.BooleanValue enableParallelRecipeApply;
        public final ModConfigSpec.BooleanValue enableParallelListResources;
        public final ModConfigSpec.BooleanValue enableParallelFallbackList;
        public final ModConfigSpec.BooleanValue enableParallelSoundLoad;
        public final ModConfigSpec.BooleanValue enableParallelTagLoad;
        public final ModConfigSpec.BooleanValue enableParallelRegistryDataLoad;
        public final ModConfigSpec.BooleanValue enableParallelLootValidation;
        public final ModConfigSpec.BooleanValue enableParallelFontLoad;
        public final ModConfigSpec.BooleanValue enableParallelDataMapLoad;
        /**
         * Diagnostic switch. Besides fastStartupMode, it is the only boolean here whose default is
         * false.
         */
        public final ModConfigSpec.BooleanValue logReloadProfiling;

        /**
         * Package-private, and called here only through the Client::new reference passed to
         * configure. Every define call happens between the push on entry and the pop at the end.
         */
        Client(ModConfigSpec.Builder builder)
        {
            // Opens a "client" section, so each key defined below is nested under it in the file,
            // for example client.showLaunchTime.
            builder.comment("Client-side configuration for Lightspeed").push("client");

            // Key strings must stay stable. If a literal is changed, existing files no longer
            // contain the key, so its default is used in place of the user's old setting.
            showLaunchTime = builder
                .comment("Show launch time on the title screen.")
                .define("showLaunchTime", true);

            enableClassPreloading = builder
                .comment("Enable parallel class preloading during startup.",
                         "Preloads commonly used classes in parallel to reduce subsequent loading time.",
                         "Disable if you experience class loading issues.")
                .define("enableClassPreloading", true);

            enablePackMetadataCache = builder
                .comment("Enable resource pack metadata (pack.mcmeta) caching.",
                         "Caches parsed metadata sections per opened pack instance, so the several",
                         "section queries a reload makes (format, feature flags, overlays, filter)",
                         "parse the JSON once. Scoped to the pack instance: reloading packs or",
                         "editing a datapack's pack.mcmeta always re-reads from disk.")
                .define("enablePackMetadataCache", true);

            fastStartupMode = builder
                .comment("Fast startup mode for vanilla/minimal modpacks (RECOMMENDED FOR VANILLA).",
                         "When enabled, disables most caching and parallel processing to minimize overhead.",
                         "Use this if vanilla startup is slower than without Lightspeed.",
                         "Recommended: true for vanilla, false for modpacks with 20+ mods.",
                         "NOTE: configs are loaded after Minecraft.main has begun, so this toml flag",
                         "only affects caching during/after mod loading. To skip the very-early",
                         "startup work too (class preloading), pass the JVM",
                         "property -Dlightspeed.fastStartup=true on the launcher command line.")
                .define("fastStartupMode", false);

            // A default of 0 does not mean zero threads; per the key's comment, it selects an
            // automatic count, which is why the range starts at 0. Example: with 8 processors,
            // auto gives max(1, 8 - 1) = 7 workers, and with 1 processor it gives max(1, 0) = 1.
            parallelismLevel = builder
                .comment("Number of worker threads in the CPU-bound parallel pool.",
                         "0 = auto: max(1, availableProcessors() - 1).",
                         "Set explicitly only if you want to cap or increase parallelism.",
                         "NOTE: bound to the pool at first use; changes require a game restart.")
                .defineInRange("parallelismLevel", 0, 0, 32);

            // The lower bound of 1 keeps the threshold positive, so a zero or negative value is
            // rejected rather than handed to consumers. The default is 32.
            parallelThreshold = builder
                .comment("Minimum collection size before parallel processing kicks in.",
                         "Smaller collections fall back to sequential iteration to avoid",
                         "ForkJoinPool dispatch overhead.")
                .defineInRange("parallelThreshold", 32, 1, 1000);

            // The key comment describes a forced-off override from
            // parallelModelBakingModBlacklist. Nothing in this spec applies it, and this handle's
            // get() returns only the stored setting.
            enableParallelModelBaking = builder
                .comment("Bake block/item models in parallel during resource reload.",
                         "Reduces reload time on multi-core machines, but mods with custom",
                         "unbaked geometry / dynamic baked models are NOT contractually",
                         "thread-safe. Known offenders include the Sophisticated",
                         "family (storage / backpacks / core), which use shared mutable state",
                         "during bake — parallel baking races them and breaks item display.",
                         "Disable this if you see broken / wrong-texture items after a reload.",
                         "When any mod listed in parallelModelBakingModBlacklist is loaded,",
                         "this flag is force-disabled regardless of the user setting.")
                .define("enableParallelModelBaking", true);

            // An independent switch; nothing in this spec ties its value to
            // enableParallelModelBaking, so dispatch can stay on while baking is off.
            enableParallelModelDispatch = builder
                .comment("Parallelize the block-state -> baked-model dispatch in ModelManager.loadModels.",
                         "After baking, vanilla serially walks every block's possible states (15k-30k on a",
                         "heavy pack) to build the BlockState -> BakedModel cache. Each lookup is independent;",
                         "we run them on the CPU pool and write into a synchronized identity map. Safe and",
                         "registry-order-independent. Disable if a model-replacing mod misbehaves during the",
                         "dispatch phase.")
                .define("enableParallelModelDispatch", true);

            // Defined before enableParallelListResources, although its field is declared after it.
            // The builder registers keys in call order, so field order has no effect on the spec.
            enableParallelFallbackList = builder
                .comment("Parallelize the inner per-pack zip walk inside FallbackResourceManager",
                         "(one of these exists per namespace). Vanilla iterates packs serially calling",
                         "PackResources.listResources for each — on the 'minecraft' namespace that's",
                         "200+ zip enumerations on one thread. We prefetch every pack's contribution",
                         "in parallel at HEAD, then redirect the loop's per-pack call to replay from",
                         "the prefetched list, preserving filter order semantics.",
                         "Skipped for managers with fewer than 4 contributing packs.")
                .define("enableParallelFallbackList", true);

            enableParallelListResources = builder
                .comment("Parallelize MultiPackResourceManager.listResources / listResourceStacks.",
                         "These walk every per-namespace FallbackResourceManager serially and merge",
                         "into a TreeMap. Each FallbackResourceManager is independent (per-namespace",
                         "pack stack), so the outer loop parallelizes cleanly.",
                         "Skipped for small managers (< 4 namespaces) where dispatch costs more than",
                         "it saves.")
                .define("enableParallelListResources", true);

            // Defaults to true like the other reload switches. Its key name must match the option
            // names that optimizationModBlacklist entries refer to, such as the example in that
            // key's comment.
            enableParallelRecipeApply = builder
                .comment("Parallelize recipe deserialization in RecipeManager.apply.",
                         "Recipes are pre-decoded on the CPU pool at apply() HEAD, and the vanilla",
                         "loop's codec-parse call replays the precomputed result per entry. The",
                         "vanilla method body (and therefore every other mod's hook into it, e.g.",
                         "KubeJS's recipe event and its server-data sync) runs unchanged. Skipped for",
                         "tiny datapacks (< 32 recipes) where parallel dispatch costs more than it saves.")
                .define("enableParallelRecipeApply", true);

            // A plain boolean with no extra validation; any value other than true or false fails
            // the spec's check.
            enableParallelSoundLoad = builder
                .comment("Parallelize sounds.json parsing in SoundManager.prepare.",
                         "Vanilla parses every namespace's sounds.json from every pack one-by-one on a",
                         "single thread; on a heavy modpack that is hundreds of GSON parses in series.",
                         "We parse them on the CPU pool and keep vanilla's registration order intact, so",
                         "resource-pack override (\"replace\") semantics are unchanged.")
                .define("enableParallelSoundLoad", true);

            enableParallelJsonReload = builder
                .comment("Parallelize JSON parsing in SimpleJsonResourceReloadListener.scanDirectory.",
                         "Recipes, advancements, loot tables, predicates, item modifiers and many",
                         "datapack listeners all funnel through this method, so the parse loop",
                         "is one of the largest single contributors to reload time on heavy modpacks.",
                         "Vanilla ModelManager has its own parallel JSON load path and is unaffected.")
                .define("enableParallelJsonReload", true);

            enableParallelTagLoad = builder
                .comment("Parallelize tag-file JSON parsing in TagLoader.load and the per-registry",
                         "tag binding after a reload. Registries already load concurrently with each",
                         "other, but within one registry (minecraft:item / minecraft:block span",
                         "thousands of files on large packs) the parse loop is single-threaded.",
                         "The vanilla loop and its per-file replace/removal semantics run unchanged —",
                         "parsed JSON is prefetched on the CPU pool and replayed in order, so other",
                         "mods' hooks (e.g. KubeJS's tag event) are unaffected.")
                .define("enableParallelTagLoad", true);

            // The key comment describes a split between parallel read-and-parse work and serial
            // decode and registration. This spec only stores whether that path is enabled.
            enableParallelRegistryDataLoad = builder
                .comment("Prefetch file IO + JSON tree parsing for datapack (worldgen) registries in",
                         "RegistryDataLoader — biomes, features, structures, enchantments, damage",
                         "types etc. load on a single thread during world creation/join. Only the",
                         "pure read+parse half runs on the CPU pool; codec decode and registration",
                         "stay serial (holder resolution is not thread-safe by design).")
                .define("enableParallelRegistryDataLoad", true);

            enableParallelLootValidation = builder
                .comment("Parallelize the post-load validation walk over loot tables, predicates and",
                         "item modifiers in ReloadableServerRegistries. Validation is read-only CPU",
                         "work performed after LootTableLoadEvent, so mod loot hooks are unaffected;",
                         "the problem collector is swapped for a thread-safe one.")
                .define("enableParallelLootValidation", true);

            // Default true, so the chunked glyph parse runs unless a user or a blacklist entry
            // turns it off.
            enableParallelFontLoad = builder
                .comment("Parse unifont .hex glyph files (about 120k lines) in parallel chunks",
                         "instead of vanilla's single-threaded line loop. Chunks are replayed",
                         "through the vanilla parser and merged in order, so glyph results are",
                         "identical.")
                .define("enableParallelFontLoad", true);

            // The fallback to serial loading while a profiler is active comes from the key
            // comment. This flag only enables the path and cannot force parallel loading.
            enableParallelDataMapLoad = builder
                .comment("Load NeoForge data maps for independent registries in parallel. Each",
                         "registry runs its own pack-stack listing and parse; with datapack",
                         "registries included that is 100+ serial listings in vanilla NeoForge.",
                         "Falls back to serial whenever an active (measuring) profiler is attached.")
                .define("enableParallelDataMapLoad", true);

            // Defaults to false because the key comment notes a slight overhead, unlike the
            // enable* switches above, which default to true.
            logReloadProfiling = builder
                .comment("Log per-listener resource/datapack reload timings after every reload,",
                         "using vanilla's ProfiledReloadInstance (normally gated behind debug",
                         "logging). Useful to see which reload stages dominate and what the",
                         "switches above actually save. Slight overhead; off by default.")
                .define("logReloadProfiling", false);

            // defineList takes the default list, a supplier for an element newly added to the
            // list, and a per-element validator. The default here holds six mod IDs.
            parallelModelBakingModBlacklist = builder
                .comment("Mod IDs that auto-disable parallel model baking when present.",
                         "Defaults cover known-incompatible families:",
                         "  - Sophisticated (storage / core / backpacks): non-thread-safe",
                         "    unbaked geometry impls; parallel bake races shared state.",
                         "  - Script / data-driven mods (KubeJS, CraftTweaker, JsonThings):",
                         "    register items / models / recipes from user scripts or JSON",
                         "    during reload; their custom model loaders are not audited",
                         "    for parallel-bake safety, and racing them produces missing",
                         "    or wrong-texture items.",
                         "Add other mods here if you see model-corruption symptoms after",
                         "a resource reload. To force-disable any other optimization per",
                         "mod, use optimizationModBlacklist below.")
                .defineList("parallelModelBakingModBlacklist",
                    List.of("sophisticatedstorage", "sophisticatedcore", "sophisticatedbackpacks",
                            "kubejs", "crafttweaker", "jsonthings"),
                    () -> "", obj -> obj instanceof String);

            // defineListAllowEmpty accepts an empty list, which is also the default, so unless a
            // user adds entries this key force-disables nothing.
            optimizationModBlacklist = builder
                .comment("Force-disable optimizations while specific mods are installed, without",
                         "turning them off for everyone. Evaluated against the loaded mod list on",
                         "config load/reload; matching entries override the boolean flags above.",
                         "Entry syntax (case-insensitive, first matching entry wins per switch):",
                         "  \"<modid>\"              - Lightspeed goes fully passive while that mod is loaded",
                         "  \"<modid>:all\"          - same as a bare \"<modid>\"",
                         "  \"<modid>:<optionName>\" - force-disable one switch, where <optionName> is any",
                         "                          enable* option from this file,",
                         "                          e.g. \"examplemod:enableParallelRecipeApply\"",
                         "Unknown option names are logged together with the list of valid keys.",
                         "Known model-baking offenders are curated separately in",
                         "parallelModelBakingModBlacklist above; both lists are honored.")
                .defineListAllowEmpty("optimizationModBlacklist",
                    List.of(),
                    () -> "", obj -> obj instanceof String);

            // Closes the "client" section opened at the top, so the push and pop stay paired when
            // configure builds the spec.
            builder.pop();
        }
    }
}
