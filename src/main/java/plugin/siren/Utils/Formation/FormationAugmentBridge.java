package plugin.siren.Utils.Formation;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlocksUtils;
import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.builtin.augmentblocks.progression.AugmentProgression;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * Bridge to the base game's {@code AugmentBlocks} builtin, which drives the
 * array altar's growth: the array-eye carries {@code cult.array.*} grants and
 * the anchor stones carry {@code cult.anchor.*} grants that gate the tier-ups.
 *
 * <p>Every call is guarded by {@link Throwable} and by the {@link #probe()}
 * result, so a server without the builtin degrades to no array growth with
 * one {@code SEVERE} log line.
 */
public final class FormationAugmentBridge {

    /** Footprint size in blocks. */
    public static final int FOOTPRINT_BLOCKS = 24;
    /** Grant-tag prefix of the array-eye. */
    private static final String ARRAY_TAG_PREFIX = "cult.array.";
    /** Grant-tag prefix of anchor stones and the array heart. */
    private static final String ANCHOR_TAG_PREFIX = "cult.anchor.";

    /**
     * {@code cult.anchor.<stone>} grant -> the stone item's name key, for the
     * "missing anchors" message.
     */
    private static final java.util.Map<String, String> ANCHOR_TAG_NAME_KEYS = java.util.Map.of(
            "cult.anchor.heart", "server.items.Cultivation_ArrayHeart.name",
            "cult.anchor.azure", "server.items.Cultivation_AnchorStone_Azure.name",
            "cult.anchor.vermilion", "server.items.Cultivation_AnchorStone_Vermilion.name",
            "cult.anchor.white", "server.items.Cultivation_AnchorStone_White.name",
            "cult.anchor.black", "server.items.Cultivation_AnchorStone_Black.name");

    /** Result of {@link #probe()}. */
    private static volatile boolean AVAILABLE = false;

    private FormationAugmentBridge() {}

    /**
     * @return true once {@link #probe()} resolved the builtin this server run
     */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /**
     * Checks whether the builtin resolves. Logs one INFO line on success, or a
     * SEVERE line explaining what stays off on failure.
     */
    public static void probe() {
        try {
            // This forces the builtin's classes to resolve. If they are absent, the JVM throws an
            // Error rather than an Exception, which is why the catch takes Throwable.
            AugmentBlock.getComponentType();
            // AVAILABLE is volatile so world threads see the probe result. Every public entry
            // point reads it before touching a builtin class.
            AVAILABLE = true;
            Cultivation.LOGGER.atInfo().log("FormationAugmentBridge: AugmentBlocks builtin resolved - array altar growth is available.");
        } catch (Throwable instantiationFailure) {
            AVAILABLE = false;
            Cultivation.LOGGER.atSevere().withCause(instantiationFailure).log(
                    "FormationAugmentBridge: the AugmentBlocks builtin could not be resolved - "
                            + "array altar growth, decay and chunk-load visual reconciliation all "
                            + "stay OFF. Existing altars keep their currently persisted tier and keep "
                            + "contributing it to meditation regen/warding/trapping (that effect layer "
                            + "never touches ECS or this class), but no altar can rise, fall, or have "
                            + "its visual state corrected on reload.");
        }
    }

    /**
     * Is the block behind {@code ref} the array-eye (carries any
     * {@code cult.array.*} grant)?
     *
     * @param store the live chunk store
     * @param ref the ref whose components are being interrogated
     * @return true when an {@code AugmentBlock} with a {@code cult.array.*} grant is present
     */
    public static boolean isArrayEye(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref) {
        return hasTagPrefix(store, ref, ARRAY_TAG_PREFIX);
    }

    /**
     * Is the block behind {@code ref} a {@code cult.anchor.*} source?
     *
     * @param store the live chunk store
     * @param ref the ref whose components are being interrogated
     * @return true when an {@code AugmentBlock} with a {@code cult.anchor.*} grant is present
     */
    public static boolean isAnchorStone(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref) {
        return hasTagPrefix(store, ref, ANCHOR_TAG_PREFIX);
    }

    /**
     * Position-keyed {@link #isArrayEye}: does the array-eye stand at
     * {@code (x, y, z)} in {@code world}?
     *
     * @param world the world owning the block
     * @param x block X
     * @param y block Y
     * @param z block Z
     * @return true when the block there carries a {@code cult.array.*} grant
     */
    public static boolean isArrayEyeAt(@Nonnull World world, int x, int y, int z) {
        return hasTagPrefixAt(world, x, y, z, ARRAY_TAG_PREFIX);
    }

    /**
     * Position-keyed {@link #isAnchorStone}: is there a {@code cult.anchor.*}
     * grant at {@code (x, y, z)}?
     *
     * @param world the world owning the block
     * @param x block X
     * @param y block Y
     * @param z block Z
     * @return true when the block there carries a {@code cult.anchor.*} grant
     */
    public static boolean isAnchorOrHeartAt(@Nonnull World world, int x, int y, int z) {
        return hasTagPrefixAt(world, x, y, z, ANCHOR_TAG_PREFIX);
    }

    /** @return true when an AugmentBlock at world position carries any grant tag under {@code prefix} */
    private static boolean hasTagPrefixAt(@Nonnull World world, int x, int y, int z, @Nonnull String prefix) {
        // When unavailable this returns before any builtin class is touched, so callers cannot
        // tell "no grant" from "no builtin".
        if (!AVAILABLE) return false;
        try {
            AugmentBlock eye = BlockModule.getComponent(AugmentBlock.getComponentType(), world, x, y, z);
            return eye != null && hasTagPrefix(eye, prefix);
        } catch (Throwable fault) {
            // Any failure reads as "no grant" and is not logged.
            return false;
        }
    }

    /**
     * @return true when the block's AugmentBlock carries any grant tag under {@code prefix}
     */
    private static boolean hasTagPrefix(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref,
                                        @Nonnull String prefix) {
        if (!AVAILABLE) return false;
        try {
            AugmentBlock augmentBlock = store.getComponent(ref, AugmentBlock.getComponentType());
            return augmentBlock != null && hasTagPrefix(augmentBlock, prefix);
        } catch (Throwable fault) {
            return false;
        }
    }

    /**
     * @return true when {@code augmentBlock}'s grant tags include any {@code prefix} entry
     */
    private static boolean hasTagPrefix(@Nonnull AugmentBlock augmentBlock, @Nonnull String prefix) {
        for (String tag : augmentBlock.getGrantsAugmentTags()) {
            // Null tags are skipped. "cult.anchor.heart" matches the anchor prefix, so the array
            // heart counts here as well.
            if (tag != null && tag.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * The highest tier N (up to the eye's own max level, capped at 3) such
     * that every required augment tag of levels 1..N is among the active tags
     * within the eye's radius.
     *
     * @param world the altar's world
     * @param altarPos the array-eye position
     * @return supportable tier, or -1 when unavailable, when {@code altarPos} has no AugmentBlock, or on failure
     */
    public static int evaluateReachableTier(@Nonnull World world, @Nonnull Vector3i altarPos) {
        if (!AVAILABLE) return -1;
        try {
            AugmentBlock eye = BlockModule.getComponent(AugmentBlock.getComponentType(), world,
                    altarPos.x, altarPos.y, altarPos.z);
            // -1 means the tier could not be evaluated, while 0 means the eye is present but level
            // 1 is unmet. Callers must not treat -1 as a tier.
            if (eye == null) return -1;
            Store<ChunkStore> store = world.getChunkStore().getStore();
            Set<String> active = AugmentBlocksUtils.collectActiveAugmentTags(
                    store, altarPos, eye.getRadius());
            // The cap of 3 matches Formation's 0..3 tier clamp and the three non-dormant state
            // names.
            int max = Math.min(eye.getMaxLevel(), 3);
            int reachable = 0;
            for (int level = 1; level <= max; level++) {
                // Levels are cumulative and the loop stops at the first miss. If levels 1 and 3
                // are satisfied but 2 is not, the result is 1. Each pass rechecks all lower
                // levels, which is at most six level checks.
                if (!cumulativeRequirementsMet(eye, active, level)) break;
                reachable = level;
            }
            return reachable;
        } catch (Throwable fault) {
            Cultivation.LOGGER.atSevere().withCause(fault).log(
                    "FormationAugmentBridge: evaluateReachableTier failed at %s in world '%s'.",
                    altarPos, world.getName());
            return -1;
        }
    }

    /**
     * Names of the anchors whose tags the given tier requires but which are
     * not active, as translated name messages. Empty when the builtin is
     * unavailable, the tier is outside 1..3, there is no eye or level, every
     * requirement is met, or the check fails.
     */
    @Nonnull
    public static List<Message> missingAnchorNames(@Nonnull World world, @Nonnull Vector3i altarPos, int forTier) {
        // Tier 0 has no requirements, so only 1..3 are checked.
        if (!AVAILABLE || forTier < 1 || forTier > 3) return List.of();
        try {
            AugmentBlock eye = BlockModule.getComponent(AugmentBlock.getComponentType(), world,
                    altarPos.x, altarPos.y, altarPos.z);
            if (eye == null) return List.of();
            AugmentBlockUpgradeLevel upgrade = eye.getLevel(forTier);
            if (upgrade == null) return List.of();
            Store<ChunkStore> store = world.getChunkStore().getStore();
            Set<String> active = AugmentBlocksUtils.collectActiveAugmentTags(
                    store, altarPos, eye.getRadius());
            List<Message> missing = new ArrayList<>();
            for (String tag : upgrade.getRequiredAugmentTags()) {
                // Only the requested level's tags are checked, unlike the cumulative check in
                // evaluateReachableTier.
                if (active.contains(tag)) continue;
                String nameKey = ANCHOR_TAG_NAME_KEYS.get(tag);
                // Tags without a name key are dropped, so the list can be empty while requirements
                // are still unmet.
                if (nameKey != null) missing.add(Text.of(nameKey));
            }
            return missing;
        } catch (Throwable fault) {
            Cultivation.LOGGER.atWarning().withCause(fault).log(
                    "FormationAugmentBridge: missingAnchorNames failed at %s (tier %d) in world '%s'.",
                    altarPos, forTier, world.getName());
            return List.of();
        }
    }

    /** @return true when levels 1..{@code uptoLevel} are all present and fully satisfied by {@code active} */
    private static boolean cumulativeRequirementsMet(@Nonnull AugmentBlock eye, @Nonnull Set<String> active,
                                                     int uptoLevel) {
        for (int level = 1; level <= uptoLevel; level++) {
            AugmentBlockUpgradeLevel upgrade = eye.getLevel(level);
            // A level the eye does not define counts as unmet, so an eye defining only levels 1
            // and 2 never reaches 3.
            if (upgrade == null) return false;
            for (String tag : upgrade.getRequiredAugmentTags()) {
                if (!active.contains(tag)) return false;
            }
        }
        return true;
    }

    /**
     * Sets the array-eye's interaction state for the given tier (see
     * {@link #stateNameForTier}). The work is queued on the world thread;
     * failures are logged.
     *
     * @param world the world owning the block
     * @param pos   the array-eye position
     * @param tier  the tier to assert (clamped to 0..3)
     */
    public static void pushTierToBlock(@Nonnull World world, @Nonnull Vector3i pos, int tier) {
        if (!AVAILABLE) return;
        // Clamping before queuing means the captured value is the one both pushed and logged.
        final int clampedTier = Math.max(0, Math.min(3, tier));
        // The caller does not wait for the push. AVAILABLE is checked only at queue time, and a
        // fault inside the task is caught there because it cannot reach the caller.
        world.execute(() -> {
            try {
                doPushTierToBlock(world, pos, clampedTier);
            } catch (Throwable fault) {
                Cultivation.LOGGER.atSevere().withCause(fault).log(
                        "FormationAugmentBridge: failed to push tier %d onto the array-eye at %s in world '%s'.",
                        clampedTier, pos, world.getName());
            }
        });
    }

    /**
     * Does the work of {@link #pushTierToBlock} on the world thread; returns
     * silently when the section, block, block entity or state info is missing.
     */
    private static void doPushTierToBlock(@Nonnull World world, @Nonnull Vector3i pos, int tier) {
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
        // A missing or invalid section ends the push without a log line.
        if (sectionRef == null || !sectionRef.isValid()) return;

        Store<ChunkStore> store = chunkStore.getStore();
        BlockSection blockSection = store.getComponent(sectionRef, BlockSection.getComponentType());
        if (blockSection == null) return;
        int blockId = blockSection.get(pos.x, pos.y, pos.z);
        BlockType currentBlockType = BlockType.getAssetMap().getAsset(blockId);
        if (currentBlockType == null) return;

        Ref<ChunkStore> blockEntityRef = BlockModule.getBlockEntity(store, sectionRef, pos.x, pos.y, pos.z);
        if (blockEntityRef == null || !blockEntityRef.isValid()) return;
        var stateInfo = store.getComponent(blockEntityRef, BlockModule.BlockStateInfo.getComponentType());
        if (stateInfo == null) return;

        // The current type may itself be a state variant. Passing the type named by its default
        // state key applies the state name against that base type.
        BlockType baseBlockType = resolveBaseBlockType(currentBlockType);

        BlockOperations.setBlockInteractionState(chunkStore, sectionRef, pos.x, pos.y, pos.z,
                baseBlockType, stateNameForTier(tier), true);
        // Mark the block entity so the new state is saved.
        stateInfo.markNeedsSaving();
    }

    /**
     * Tier -> interaction state name ("Kindled"/"Flowing"/"Resonant"); any
     * other tier maps to "Dormant".
     */
    @Nonnull
    private static String stateNameForTier(int tier) {
        return switch (tier) {
            case 1 -> "Kindled";
            case 2 -> "Flowing";
            case 3 -> "Resonant";
            // Any tier outside 1..3 maps here. After pushTierToBlock's clamp, only 0 does.
            default -> "Dormant";
        };
    }

    /**
     * The block type named by {@code currentBlockType}'s default state key,
     * falling back to {@code currentBlockType} itself when there is no key or
     * it resolves to nothing.
     */
    @Nonnull
    private static BlockType resolveBaseBlockType(@Nonnull BlockType currentBlockType) {
        String baseKey = currentBlockType.getDefaultStateKey();
        // A type with no default state key is used as its own base.
        if (baseKey == null) return currentBlockType;
        BlockType base = BlockType.getAssetMap().getAsset(baseKey);
        return base != null ? base : currentBlockType;
    }

    /**
     * @return whether {@link AugmentProgression} treats {@code world} as participating;
     *         false when the builtin is unavailable or the check fails
     */
    public static boolean participatesInInstanceWorld(@Nonnull World world) {
        if (!AVAILABLE) return false;
        try {
            return AugmentProgression.participates(world);
        } catch (Throwable fault) {
            Cultivation.LOGGER.atWarning().withCause(fault).log(
                    "FormationAugmentBridge: participatesInInstanceWorld check failed for world '%s' - treating as not instanced.",
                    world.getName());
            return false;
        }
    }

    /** @return a query for blocks with both an AugmentBlock and a BlockStateInfo, or null when unavailable */
    public static @Nullable Query<ChunkStore> augmentBlockQuery() {
        // Callers must handle null before registering anything with this query.
        if (!AVAILABLE) return null;
        try {
            return Query.and(
                    AugmentBlock.getComponentType(),
                    BlockModule.BlockStateInfo.getComponentType());
        } catch (Throwable fault) {
            Cultivation.LOGGER.atSevere().withCause(fault).log(
                    "FormationAugmentBridge: could not build the augment-block query for the reconcile system.");
            return null;
        }
    }
}
