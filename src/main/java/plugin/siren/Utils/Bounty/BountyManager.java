package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AlchemyEvents;
import plugin.siren.API.TreasureEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.BountyConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Treasure.TreasureCacheManager;

/**
 * Authority for the bounty board: posting a fresh set of bounties every rotation, cultivators
 * taking them up as contracts, counting what each contract asks for, and paying out a finished
 * contract when it is claimed.
 *
 * <p>Everything lives in the {@link BountiesData} file and every change saves back. All bounties of
 * one posting share its {@code postedMillis}, so the current posting is simply the bounties with the
 * newest time; older ones stay on the record only while a finished contract on them awaits its claim.
 */
public final class BountyManager {

    /** Slay {@code targetCount} creatures of role {@code targetKey}. */
    public static final String TYPE_HUNT = "hunt";
    /** Slay {@code targetCount} creatures of any kind inside an open secret realm. */
    public static final String TYPE_REALM_HUNT = "realm_hunt";
    /** Refine {@code targetCount} pills successfully. */
    public static final String TYPE_REFINE = "refine";
    /** Claim {@code targetCount} ruin caches or vaults. */
    public static final String TYPE_TREASURE = "treasure";

    /** Bits of {@link BountyAcceptance#getGrantedMask()}: which rewards have already been paid. */
    private static final int GRANTED_QI = 1;
    private static final int GRANTED_PILL = 2;
    private static final int GRANTED_MANUAL = 4;

    private static final String PILL_QI_GAIN = "qigain";
    private static final String PILL_RITUAL_SPEED = "ritualspeed";

    private static Config<BountiesData> dataFile;
    private static boolean hooksRegistered;

    /** Outcome of {@link #accept}. */
    public enum AcceptResult {
        DISABLED,
        /** No such bounty on the current posting. */
        UNKNOWN,
        /** The player already took this bounty. */
        ALREADY_TAKEN,
        /** The player holds the maximum of unfinished contracts. */
        TOO_MANY,
        ACCEPTED
    }

    /** Outcome of {@link #claim}. */
    public enum ClaimResult {
        /** The player holds no contract on this bounty. */
        UNKNOWN,
        NOT_FINISHED,
        ALREADY_CLAIMED,
        /** Some rewards were paid; the rest (a manual with no room) wait for another claim. */
        PARTIAL,
        CLAIMED
    }

    private BountyManager() {
    }

    public static synchronized void init(@Nonnull Config<BountiesData> file) {
        dataFile = file;
        BountiesData data = file.get();
        // Nulls from a hand-edited file become empty arrays, so every reader can iterate freely.
        if (data.getBoard() == null) {
            data.setBoard(new Bounty[0]);
        }
        if (data.getAcceptances() == null) {
            data.setAcceptances(new BountyAcceptance[0]);
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d bounty(ies) and %d contract(s).",
                data.getBoard().length, data.getAcceptances().length);
    }

    /**
     * Hooks the kinds of bounty counted from other features' events: successful refines and
     * treasure claims. Registers once, however often it is called.
     */
    public static synchronized void registerHooks() {
        if (hooksRegistered) {
            return;
        }
        hooksRegistered = true;
        AlchemyEvents.onRefineComplete(event -> {
            if (event.outcome() == AlchemyEvents.RefineOutcome.SUCCESS) {
                recordProgress(event.player(), TYPE_REFINE, "");
            }
        });
        TreasureEvents.onTreasureClaimed(event -> {
            PlayerRef player = Universe.get().getPlayer(event.player());
            if (player != null) {
                recordProgress(player, TYPE_TREASURE, "");
            }
        });
    }

    public static boolean isEnabled() {
        return Cultivation.getBountyConfig().get().isBountyEnabled();
    }

    // -------------------------------------------------------------------------
    // Rotation
    // -------------------------------------------------------------------------

    /**
     * Reposts the board when its rotation is due (or when it is empty). Unfinished contracts lapse
     * with their posting; a finished, unclaimed contract keeps its bounty on the record until claimed.
     */
    public static synchronized void rotateIfDue(long now) {
        if (dataFile == null || !isEnabled()) {
            return;
        }
        BountiesData data = dataFile.get();
        if (now < data.getRotationDueMillis() && !getPostedBounties().isEmpty()) {
            return;
        }
        BountyConfig config = Cultivation.getBountyConfig().get();

        List<BountyAcceptance> kept = new ArrayList<>();
        Set<String> heldBountyIds = new HashSet<>();
        for (BountyAcceptance acceptance : data.getAcceptances()) {
            if (acceptance.getCompletedMillis() > 0L && acceptance.getClaimedMillis() <= 0L) {
                kept.add(acceptance);
                heldBountyIds.add(acceptance.getBountyId());
            }
        }
        List<Bounty> board = new ArrayList<>();
        for (Bounty bounty : data.getBoard()) {
            if (heldBountyIds.contains(bounty.getId())) {
                board.add(bounty);
            }
        }
        int size = Math.max(0, config.getBountyBoardSize());
        for (int i = 0; i < size; i++) {
            board.add(post(config, now));
        }
        data.setBoard(board.toArray(Bounty[]::new));
        data.setAcceptances(kept.toArray(BountyAcceptance[]::new));
        // Floored at one minute so a zero setting cannot repost on every check.
        long intervalMillis = Math.max(60_000L, (long) (config.getBountyRotationIntervalHours() * 3_600_000.0));
        data.setRotationDueMillis(now + intervalMillis);
        dataFile.save();

        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid()) {
                player.sendMessage(Text.of("server.cultivation.bounty.playerMsg.boardReposted").param("count", size));
            }
        }
        Cultivation.LOGGER.atInfo().log("Bounty board reposted with %d bounty(ies).", size);
    }

    /** Millis until the board is next reposted, or 0 when it is already due. */
    public static long nextRotationInMillis(long now) {
        return dataFile == null ? 0L : Math.max(0L, dataFile.get().getRotationDueMillis() - now);
    }

    /** Draws one bounty of a kind that is currently possible; refining orders always are. */
    @Nonnull
    private static Bounty post(@Nonnull BountyConfig config, long now) {
        List<String> huntRoles = parseCsv(config.getBountyHuntRoleIds());
        List<String> types = new ArrayList<>();
        if (!huntRoles.isEmpty()) {
            types.add(TYPE_HUNT);
        }
        if (SecretRealmManager.isEnabled()) {
            types.add(TYPE_REALM_HUNT);
        }
        types.add(TYPE_REFINE);
        if (TreasureCacheManager.isEnabled()) {
            types.add(TYPE_TREASURE);
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String type = types.get(random.nextInt(types.size()));

        String targetKey = "";
        int count;
        float qiPer;
        switch (type) {
            case TYPE_HUNT -> {
                targetKey = huntRoles.get(random.nextInt(huntRoles.size()));
                count = roll(config.getBountyHuntCountMin(), config.getBountyHuntCountMax());
                qiPer = config.getBountyHuntQiPerKill();
            }
            case TYPE_REALM_HUNT -> {
                count = roll(config.getBountyRealmCountMin(), config.getBountyRealmCountMax());
                qiPer = config.getBountyRealmQiPerKill();
            }
            case TYPE_TREASURE -> {
                count = roll(config.getBountyTreasureCountMin(), config.getBountyTreasureCountMax());
                qiPer = config.getBountyTreasureQiPerClaim();
            }
            default -> {
                count = roll(config.getBountyRefineCountMin(), config.getBountyRefineCountMax());
                qiPer = config.getBountyRefineQiPerPill();
            }
        }

        String pillEffect = "";
        List<String> pillEffects = parseCsv(config.getBountyRewardPillEffects());
        if (!pillEffects.isEmpty() && random.nextFloat() < config.getBountyRewardPillChance()) {
            pillEffect = pillEffects.get(random.nextInt(pillEffects.size())).toLowerCase(Locale.ROOT);
        }
        String manualId = "";
        if (ManualManager.isEnabled() && random.nextFloat() < config.getBountyRewardManualChance()) {
            String rolled = ManualRegistry.rollDrop();
            manualId = rolled == null ? "" : rolled;
        }
        String id = "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        return new Bounty(id, type, targetKey, count, Math.max(0f, qiPer) * count, pillEffect, manualId, now);
    }

    /** A whole number between the two bounds, inclusive; swapped bounds are accepted, and it is at least 1. */
    private static int roll(int a, int b) {
        int min = Math.max(1, Math.min(a, b));
        int max = Math.max(min, Math.max(a, b));
        return min + ThreadLocalRandom.current().nextInt(max - min + 1);
    }

    // -------------------------------------------------------------------------
    // Board and contracts
    // -------------------------------------------------------------------------

    /** The bounties of the current posting, in posting order. */
    @Nonnull
    public static List<Bounty> getPostedBounties() {
        List<Bounty> posted = new ArrayList<>();
        if (dataFile == null) {
            return posted;
        }
        Bounty[] board = dataFile.get().getBoard();
        long newest = Long.MIN_VALUE;
        for (Bounty bounty : board) {
            newest = Math.max(newest, bounty.getPostedMillis());
        }
        for (Bounty bounty : board) {
            if (bounty.getPostedMillis() == newest) {
                posted.add(bounty);
            }
        }
        return posted;
    }

    /** Every contract the player holds, unfinished, finished or claimed, in the order taken. */
    @Nonnull
    public static List<BountyAcceptance> getContracts(@Nonnull UUID owner) {
        List<BountyAcceptance> contracts = new ArrayList<>();
        if (dataFile == null) {
            return contracts;
        }
        String ownerText = owner.toString();
        for (BountyAcceptance acceptance : dataFile.get().getAcceptances()) {
            if (ownerText.equalsIgnoreCase(acceptance.getOwnerUuid())) {
                contracts.add(acceptance);
            }
        }
        return contracts;
    }

    /** The bounty with this id still on the record, or null. */
    @Nullable
    public static Bounty findBounty(@Nonnull String bountyId) {
        if (dataFile == null) {
            return null;
        }
        for (Bounty bounty : dataFile.get().getBoard()) {
            if (bounty.getId().equals(bountyId)) {
                return bounty;
            }
        }
        return null;
    }

    /** Takes up a bounty of the current posting as a contract, counting from now. */
    @Nonnull
    public static synchronized AcceptResult accept(@Nonnull UUID owner, @Nonnull String bountyId) {
        if (dataFile == null || !isEnabled()) {
            return AcceptResult.DISABLED;
        }
        boolean posted = false;
        for (Bounty bounty : getPostedBounties()) {
            posted |= bounty.getId().equals(bountyId);
        }
        if (!posted) {
            return AcceptResult.UNKNOWN;
        }
        int unfinished = 0;
        for (BountyAcceptance contract : getContracts(owner)) {
            if (contract.getBountyId().equals(bountyId)) {
                return AcceptResult.ALREADY_TAKEN;
            }
            if (contract.getCompletedMillis() <= 0L) {
                unfinished++;
            }
        }
        if (unfinished >= Math.max(0, Cultivation.getBountyConfig().get().getBountyMaxActivePerPlayer())) {
            return AcceptResult.TOO_MANY;
        }
        BountiesData data = dataFile.get();
        BountyAcceptance[] contracts = Arrays.copyOf(data.getAcceptances(), data.getAcceptances().length + 1);
        contracts[contracts.length - 1] = new BountyAcceptance(owner.toString(), bountyId, 0,
                System.currentTimeMillis(), 0L, 0L, 0);
        data.setAcceptances(contracts);
        dataFile.save();
        return AcceptResult.ACCEPTED;
    }

    /**
     * Pays out a finished contract: the Qi, the pill blessing and the manual, each once. A manual
     * that finds no room is kept for a later claim; the contract is claimed once everything is paid.
     */
    @Nonnull
    public static synchronized ClaimResult claim(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                 @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                                 @Nonnull String bountyId) {
        BountyAcceptance contract = null;
        for (BountyAcceptance candidate : getContracts(playerRef.getUuid())) {
            if (candidate.getBountyId().equals(bountyId)) {
                contract = candidate;
            }
        }
        Bounty bounty = findBounty(bountyId);
        if (contract == null || bounty == null) {
            return ClaimResult.UNKNOWN;
        }
        if (contract.getClaimedMillis() > 0L) {
            return ClaimResult.ALREADY_CLAIMED;
        }
        if (contract.getCompletedMillis() <= 0L) {
            return ClaimResult.NOT_FINISHED;
        }

        int mask = contract.getGrantedMask();
        if ((mask & GRANTED_QI) == 0) {
            CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
            float gained = cultivation == null || bounty.getRewardQi() <= 0f ? 0f
                    : CultivationManager.addQi(accessor, ref, cultivation, bounty.getRewardQi(), playerRef);
            mask |= GRANTED_QI;
            playerRef.sendMessage(Text.of("server.cultivation.bounty.playerMsg.rewardQi").param("qi", Math.round(gained)));
        }
        if ((mask & GRANTED_PILL) == 0 && !bounty.getRewardPillEffect().isEmpty()) {
            grantPill(accessor, ref, playerRef, bounty.getRewardPillEffect());
            mask |= GRANTED_PILL;
        }
        if ((mask & GRANTED_MANUAL) == 0 && !bounty.getRewardManualId().isEmpty()) {
            if (ManualManager.award(accessor, ref, bounty.getRewardManualId())) {
                mask |= GRANTED_MANUAL;
                playerRef.sendMessage(Text.of("server.cultivation.bounty.playerMsg.rewardManual")
                        .param("manual", ManualManager.manualName(bounty.getRewardManualId())));
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.bounty.playerMsg.manualNoRoom"));
            }
        }
        contract.setGrantedMask(mask);
        boolean complete = (mask & requiredMask(bounty)) == requiredMask(bounty);
        if (complete) {
            contract.setClaimedMillis(System.currentTimeMillis());
        }
        dataFile.save();
        return complete ? ClaimResult.CLAIMED : ClaimResult.PARTIAL;
    }

    private static int requiredMask(@Nonnull Bounty bounty) {
        int mask = GRANTED_QI;
        if (!bounty.getRewardPillEffect().isEmpty()) {
            mask |= GRANTED_PILL;
        }
        if (!bounty.getRewardManualId().isEmpty()) {
            mask |= GRANTED_MANUAL;
        }
        return mask;
    }

    /**
     * The pill blessing: the matching alchemy pill's buff for the configured duration, replacing a
     * running one. An effect this board does not know is logged and counted as paid.
     */
    private static void grantPill(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef, @Nonnull String effect) {
        PillEffectComponent pills = accessor.getComponent(ref, PillEffectComponent.getComponentType());
        if (pills == null) {
            pills = new PillEffectComponent();
            accessor.putComponent(ref, PillEffectComponent.getComponentType(), pills);
        }
        AlchemyConfig alchemy = Cultivation.getAlchemyConfig().get();
        float seconds = Math.max(0f, Cultivation.getBountyConfig().get().getBountyRewardPillDurationSeconds());
        long expiresAt = System.currentTimeMillis() + (long) (seconds * 1000f);
        switch (effect) {
            case PILL_QI_GAIN -> pills.setQiBuff(alchemy.getQiPillGainMultiplier(), expiresAt);
            case PILL_RITUAL_SPEED -> pills.setRitualBuff(alchemy.getClarityPillRitualSpeedMultiplier(), expiresAt);
            default -> {
                Cultivation.LOGGER.atWarning().log("Bounty reward pill effect '%s' is unknown - skipped.", effect);
                return;
            }
        }
        playerRef.sendMessage(Text.of("server.cultivation.bounty.playerMsg.rewardPill")
                .param("effect", Text.of("server.cultivation.bounty.pill." + effect))
                .param("minutes", Math.round(seconds / 60f)));
    }

    // -------------------------------------------------------------------------
    // Progress
    // -------------------------------------------------------------------------

    /**
     * A creature slain by the player: counts for hunts of its role, and for realm hunts when it
     * fell inside an open secret realm.
     */
    public static void recordKill(@Nonnull PlayerRef killer, @Nullable String roleId, boolean insideRealm) {
        if (roleId != null && !roleId.isBlank()) {
            recordProgress(killer, TYPE_HUNT, roleId);
        }
        if (insideRealm) {
            recordProgress(killer, TYPE_REALM_HUNT, "");
        }
    }

    /**
     * Adds one to each of the player's unfinished contracts of this kind (and target, for hunts),
     * telling them how far along it is or that it is finished.
     */
    private static synchronized void recordProgress(@Nonnull PlayerRef player, @Nonnull String type, @Nonnull String targetKey) {
        if (dataFile == null || !isEnabled()) {
            return;
        }
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (BountyAcceptance contract : getContracts(player.getUuid())) {
            if (contract.getCompletedMillis() > 0L) {
                continue;
            }
            Bounty bounty = findBounty(contract.getBountyId());
            if (bounty == null || !bounty.getTypeId().equals(type)) {
                continue;
            }
            // Hunt targets compare without case, the way role ids are matched elsewhere.
            if (!bounty.getTargetKey().isEmpty() && !bounty.getTargetKey().equalsIgnoreCase(targetKey)) {
                continue;
            }
            int progress = Math.min(bounty.getTargetCount(), contract.getProgress() + 1);
            contract.setProgress(progress);
            changed = true;
            if (progress >= bounty.getTargetCount()) {
                contract.setCompletedMillis(now);
                if (player.isValid()) {
                    player.sendMessage(Text.of("server.cultivation.bounty.playerMsg.finished").param("bounty", describe(bounty)));
                }
            } else if (player.isValid()) {
                player.sendMessage(Text.of("server.cultivation.bounty.playerMsg.progress")
                        .param("bounty", describe(bounty))
                        .param("progress", progress)
                        .param("target", bounty.getTargetCount()));
            }
        }
        if (changed) {
            dataFile.save();
        }
    }

    /** What the bounty asks, in one line: its kind, count and (for a hunt) the creature. */
    @Nonnull
    public static Message describe(@Nonnull Bounty bounty) {
        Message line = Text.of("server.cultivation.bounty.objective." + bounty.getTypeId())
                .param("count", bounty.getTargetCount());
        return bounty.getTargetKey().isEmpty() ? line : line.param("target", bounty.getTargetKey());
    }

    /** What the bounty pays, in one line: the Qi, and the pill blessing and manual when it carries them. */
    @Nonnull
    public static Message describeReward(@Nonnull Bounty bounty) {
        Message reward = Text.of("server.cultivation.bounty.reward.qi").param("qi", Math.round(bounty.getRewardQi()));
        if (!bounty.getRewardPillEffect().isEmpty()) {
            reward = Message.join(reward, Text.of("server.cultivation.bounty.reward.pill")
                    .param("effect", Text.of("server.cultivation.bounty.pill." + bounty.getRewardPillEffect())));
        }
        if (!bounty.getRewardManualId().isEmpty()) {
            reward = Message.join(reward, Text.of("server.cultivation.bounty.reward.manual")
                    .param("manual", ManualManager.manualName(bounty.getRewardManualId())));
        }
        return reward;
    }

    @Nonnull
    private static List<String> parseCsv(@Nullable String csv) {
        List<String> values = new ArrayList<>();
        if (csv == null) {
            return values;
        }
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return values;
    }
}
