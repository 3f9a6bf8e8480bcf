/*
 * Provides the player-facing weapon-spirit commands, which all act on the item the player is
 * holding. The bare command prints read-only status from the item's life-bound and spirit
 * metadata, choosing between dormant, stirring and awakened branches. Nurture spends the player's
 * qi to feed an awakened spirit, and name renames it. Both share one guard chain: feature switch,
 * held item, life-bound metadata, owner match and awakened spirit. Changes go through
 * WeaponSpiritManager, which hands back a stack that is then placed into the held slot. Qi is
 * charged by the measured change in the spirit's nurture total, not by the amount requested.
 */
package plugin.siren.Commands.Cultivation.WeaponSpirit;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritMetadata;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritPerkManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritTemperament;

/**
 * Root tree for {@code spirit} — the weapon-spirit player surface.
 *
 * <ul>
 *   <li>{@code spirit}              — read-only status of the held treasure's spirit.
 *   <li>{@code spirit nurture <qi>} — offer qi to the awakened spirit.
 *   <li>{@code spirit name <name>}  — name the awakened spirit.
 * </ul>
 *
 * <p>Every path gates on the weapon-spirit enabled flag in the config.
 */
public class WeaponSpiritCmd extends AbstractPlayerCommand {

    /** 2–20 letters, digits, spaces, apostrophes or hyphens. */
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N} '\\-]{2,20}");

    /**
     * Only nurture and name are attached as subcommands; a bare "spirit" runs this class's own
     * execute, which shows status.
     */
    public WeaponSpiritCmd() {
        super("spirit", "server.commands.cultivation.spirit.desc");

        addSubCommand(new NurtureCmd());
        addSubCommand(new NameCmd());

        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.disabled"));
            return;
        }

        // The returned location carries the stack plus its container and slot. Status uses only
        // the stack, while nurture and name use all three to write changes back.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nothingHeld"));
            return;
        }
        // The config read above is passed down so that the thresholds shown all come from that one
        // object.
        sendStatus(playerRef, held.stack(), config);
    }

    /** Read-only spirit status as chat messages. */
    private static void sendStatus(@Nonnull PlayerRef playerRef,
                                   @Nonnull ItemStack stack,
                                   @Nonnull WeaponSpiritConfig config) {
        // Status needs no owner match, so anyone holding a life-bound item can read its spirit
        // status. Without life-bound metadata, the spirit metadata is never consulted.
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        if (lifeBound == null) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notLifeBound"));
            return;
        }
        // Missing spirit metadata is the dormant case: the current refinement tier is shown
        // against the configured awaken tier and kill count.
        WeaponSpiritMetadata meta = WeaponSpiritManager.readMetadata(stack);
        if (meta == null) {
            // Dormant — tell the player exactly where the treasure stands against the bars.
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.statusDormant")
                    .param("tier", String.valueOf(RefinementManager.getTier(stack)))
                    .param("requiredTier", String.valueOf(config.getWeaponSpiritAwakenRequiredRefinementTier()))
                    .param("requiredKills", String.valueOf(config.getWeaponSpiritAwakenRequiredKills())));
            return;
        }
        // Metadata that exists but is not awakened is the stirring case: kills so far are compared
        // with the awaken kill requirement.
        if (!meta.isAwakened()) {
            // Stirring but not yet awake — show kill progress and the tier bar.
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.statusStirring")
                    .param("kills", String.valueOf(meta.getKills()))
                    .param("requiredKills", String.valueOf(config.getWeaponSpiritAwakenRequiredKills())));
            // The tier numbers are shown only when the refinement bar is not yet met; otherwise a
            // plain "met" line is sent.
            Message tierLine = WeaponSpiritManager.meetsRefinementBar(stack, config)
                    ? Text.of("server.cultivation.weaponSpirit.playerMsg.tierMet")
                    : Text.of("server.cultivation.weaponSpirit.playerMsg.tierNotMet")
                            .param("tier", String.valueOf(RefinementManager.getTier(stack)))
                            .param("requiredTier", String.valueOf(config.getWeaponSpiritAwakenRequiredRefinementTier()));
            playerRef.sendMessage(tierLine);
            return;
        }

        // Awake — level/xp line (or the matured line at the max level).
        if (meta.getLevel() >= config.getWeaponSpiritMaxLevel()) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.statusMature")
                    .param("level", String.valueOf(meta.getLevel())));
        } else {
            // The required XP and the current XP are both cast to int, which truncates toward
            // zero: 149.7 is shown as 149.
            int required = (int) WeaponSpiritManager.getXpRequiredForNext(meta.getLevel(), config);
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.statusAwake")
                    .param("level", String.valueOf(meta.getLevel()))
                    .param("xp", String.valueOf((int) meta.getXp()))
                    .param("xpRequired", String.valueOf(required)));
        }
        // Devotion + temperament line.
        WeaponSpiritTemperament temperament = WeaponSpiritManager.getTemperament(stack);
        // When there is no temperament, the devotion line is left out entirely; devotion and its
        // maximum are also truncated to whole numbers.
        if (temperament != null) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.statusDevotion")
                    .param("temperament", Text.of(temperament.getTranslationKey()))
                    .param("devotion", String.valueOf((int) WeaponSpiritManager.getDevotion(stack, config)))
                    .param("devotionMax", String.valueOf((int) config.getWeaponSpiritDevotionMax())));
        }
        // Nurture cooldown line.
        float cooldown = WeaponSpiritManager.getNurtureCooldownRemainingSeconds(stack, config);
        // The remaining seconds are rounded up, so 0.2 shows as 1 and 4.01 shows as 5; a cooldown
        // of zero or less sends no line.
        if (cooldown > 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nurtureCooldown")
                    .param("seconds", String.valueOf((int) Math.ceil(cooldown))));
        }
    }

    /**
     * Parses the qi amount as a float and hands it to nurture, where all validation happens.
     */
    private static final class NurtureCmd extends AbstractPlayerCommand {
        private final RequiredArg<Float> qiArg;

        private NurtureCmd() {
            super("nurture", "server.commands.cultivation.spirit.nurture.desc");
            this.qiArg = this.withRequiredArg("qi", "server.commands.cultivation.spirit.nurture.arg.qi.desc",
                    ArgTypes.FLOAT);
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            nurture(store, ref, playerRef, qiArg.get(commandContext));
        }
    }

    /** Offer qi to the held, awakened treasure. */
    private static void nurture(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef,
                                float qiRequested) {
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.disabled"));
            return;
        }
        // isFinite is needed because a NaN makes the <= 0 comparison false and would slip through.
        // Infinities, zero and negatives are also rejected before the inventory is touched.
        if (!Float.isFinite(qiRequested) || qiRequested <= 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nurtureInvalidAmount"));
            return;
        }

        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nothingHeld"));
            return;
        }
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(held.stack());
        if (lifeBound == null) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notLifeBound"));
            return;
        }
        // A life-bound item with no recorded owner is refused the same way as one owned by another
        // player.
        if (lifeBound.getOwner() == null || !playerRef.getUuid().equals(lifeBound.getOwner())) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notYourTreasure"));
            return;
        }
        WeaponSpiritMetadata beforeMeta = WeaponSpiritManager.readMetadata(held.stack());
        // beforeMeta is kept so that the real qi cost can be measured later from the change in its
        // nurture total.
        if (beforeMeta == null || !beforeMeta.isAwakened()) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notAwakened"));
            return;
        }
        float cooldown = WeaponSpiritManager.getNurtureCooldownRemainingSeconds(held.stack(), config);
        if (cooldown > 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nurtureCooldown")
                    .param("seconds", String.valueOf((int) Math.ceil(cooldown))));
            return;
        }

        // The qi pool lives on CultivationComponent; the missing-component message reuses the
        // meditate command's key.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }
        float available = cultivation.getQi();
        // The request is clamped to the qi the player has: asking for 50 with 30 available offers
        // 30, and with 0 available the offer is 0, so notEnoughQi is sent.
        float qiToOffer = Math.min(qiRequested, available);
        if (qiToOffer <= 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notEnoughQi"));
            return;
        }

        // When the same stack instance comes back, the method returns silently: no message is
        // sent, no slot is written and no qi is charged.
        ItemStack updated = WeaponSpiritManager.nurture(held.stack(), playerRef, qiToOffer, config);
        if (updated == held.stack()) return;   // nothing changed

        // The previous stack is passed along with the new one when replacing the slot. The new
        // stack is placed before perks are refreshed and before qi is charged.
        held.container().replaceItemStackInSlot(held.slot(), held.stack(), updated);
        WeaponSpiritPerkManager.refresh(store, ref, config);

        WeaponSpiritMetadata afterMeta = WeaponSpiritManager.readMetadata(updated);
        // The charge is the rise in the nurture total, floored at 0. For example, offering 30
        // while the total goes from 100 to 120 charges 20. If the updated item has no readable
        // spirit metadata, nothing is charged.
        float actuallySpent = afterMeta == null ? 0f
                : Math.max(0f, afterMeta.getNurtureTotal() - beforeMeta.getNurtureTotal());
        if (actuallySpent > 0f) {
            // The charge is subtracted from the current qi rather than from the earlier snapshot,
            // and the HUD is refreshed only when qi actually changed.
            cultivation.setQi(cultivation.getQi() - actuallySpent);
            CultivationManager.refreshHud(store, ref, cultivation);
        }
        // The reported qi is the charged amount truncated to an int. The level falls back to the
        // pre-nurture level when the new metadata cannot be read.
        playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nurtured")
                .param("qi", String.valueOf((int) actuallySpent))
                .param("level", String.valueOf(afterMeta != null ? afterMeta.getLevel() : beforeMeta.getLevel())));
    }

    /**
     * Reads the name as a STRING argument and hands it to nameSpirit, where all validation
     * happens.
     */
    private static final class NameCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg;

        private NameCmd() {
            super("name", "server.commands.cultivation.spirit.name.desc");
            this.nameArg = this.withRequiredArg("name", "server.commands.cultivation.spirit.name.arg.name.desc",
                    ArgTypes.STRING);
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            nameSpirit(store, ref, playerRef, nameArg.get(commandContext));
        }
    }

    /** Name the held, awakened treasure's spirit. */
    private static void nameSpirit(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef,
                                   @Nonnull String rawName) {
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.disabled"));
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nothingHeld"));
            return;
        }
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(held.stack());
        if (lifeBound == null) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notLifeBound"));
            return;
        }
        if (lifeBound.getOwner() == null || !playerRef.getUuid().equals(lifeBound.getOwner())) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notYourTreasure"));
            return;
        }
        WeaponSpiritMetadata meta = WeaponSpiritManager.readMetadata(held.stack());
        if (meta == null || !meta.isAwakened()) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.notAwakened"));
            return;
        }

        // Trimming comes before the pattern check, so surrounding spaces do not count toward the
        // 2–20 limit: "  Ash  " becomes "Ash".
        String name = rawName.trim();
        // matches() tests the whole trimmed string, so one disallowed character anywhere rejects
        // the name.
        if (!NAME_PATTERN.matcher(name).matches()) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nameInvalid"));
            return;
        }
        // Re-entering the current name, compared exactly and case-sensitively after trimming,
        // returns silently before the cooldown check, with no message and no write.
        if (name.equals(WeaponSpiritManager.getSpiritName(held.stack()))) return;
        float cooldown = WeaponSpiritManager.getNameCooldownRemainingSeconds(held.stack(), config);
        if (cooldown > 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nameCooldown")
                    .param("seconds", String.valueOf((int) Math.ceil(cooldown))));
            return;
        }

        // Unlike nurture, there is no identity check here; the result is always written back into
        // the held slot, keyed by the previous stack.
        ItemStack updated = WeaponSpiritManager.setSpiritName(held.stack(), name);
        held.container().replaceItemStackInSlot(held.slot(), held.stack(), updated);
        playerRef.sendMessage(Text.of("server.cultivation.weaponSpirit.playerMsg.nameSet")
                .param("name", name));
    }
}
