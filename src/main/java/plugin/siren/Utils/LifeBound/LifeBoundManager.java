package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.CultivationNotices;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.ItemDisplayComposer;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * Life-bound treasures: the item a cultivator fights with binds to them and grows with them. This
 * class finds the held item, reads and writes its {@link LifeBoundMetadata}, binds and transfers
 * it, grows it by XP (levels, traits, awakening) and renders its tooltip lines. The combat side
 * lives in LifeBoundCombatSystem.
 */
public final class LifeBoundManager {

    /** Where a held stack sits, so a changed copy can be written back to the same slot. */
    public record HeldItemLocation(@Nonnull ItemContainer container, short slot, @Nonnull ItemStack stack) {
    }

    private LifeBoundManager() {
    }

    @Nonnull
    private static LifeBoundConfig config() {
        return Cultivation.getLifeBoundConfig().get();
    }

    /** The non-empty stack in the active hotbar slot, or null for an empty hand. */
    @Nullable
    public static HeldItemLocation locateHeldItem(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                  @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) {
            return null;
        }
        short slot = hotbar.getActiveSlot();
        ItemStack stack = hotbar.getInventory().getItemStack(slot);
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return new HeldItemLocation(hotbar.getInventory(), slot, stack);
    }

    /** The stack's life-bound state, or null when it is not life-bound. */
    @Nullable
    public static LifeBoundMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(LifeBoundMetadata.KEYED_CODEC);
    }

    /** Writes {@code meta} onto the held slot and refreshes the item's display. */
    private static void write(@Nonnull HeldItemLocation held, @Nonnull LifeBoundMetadata meta) {
        ItemStack updated = ItemDisplayComposer.refresh(
                held.stack().withMetadata(LifeBoundMetadata.KEY, LifeBoundMetadata.CODEC, meta));
        held.container().replaceItemStackInSlot(held.slot(), held.stack(), updated);
    }

    /**
     * The held treasure's state as it serves {@code owner}: binding an unbound item to them, or
     * taking over one bound to someone else when transfers reset. Returns null when the treasure
     * stays bound to another (it does nothing in this hand).
     */
    @Nullable
    public static LifeBoundMetadata bindFor(@Nonnull HeldItemLocation held, @Nonnull PlayerRef owner) {
        LifeBoundMetadata meta = readMetadata(held.stack());
        UUID uuid = owner.getUuid();
        if (meta != null && uuid.equals(meta.getOwner())) {
            return meta;
        }
        if (meta != null && meta.getOwner() != null && !config().isLifeBoundResetOnTransfer()) {
            return null;
        }
        boolean transfer = meta != null && meta.getOwner() != null;
        LifeBoundMetadata bound = new LifeBoundMetadata(uuid, owner.getUsername());
        write(held, bound);
        if (owner.isValid()) {
            owner.sendMessage(Text.of(transfer
                    ? "server.cultivation.lifeBound.playerMsg.rebound"
                    : "server.cultivation.lifeBound.playerMsg.bound"));
        }
        return bound;
    }

    // ── Growth ───────────────────────────────────────────────────────────

    /** XP needed to leave {@code level}: base × growth^(level - 1); unreachable at the max. */
    private static float getXpRequiredForNext(int level) {
        LifeBoundConfig config = config();
        if (level >= config.getLifeBoundMaxLevel()) {
            return Float.MAX_VALUE;
        }
        return config.getLifeBoundBaseXpRequirement() * (float) Math.pow(config.getLifeBoundXpGrowthRate(), Math.max(0, level - 1));
    }

    /**
     * Adds {@code amount} XP (raised by the owner's skill tree) to the held treasure, levelling it
     * as far as the XP reaches: every fifth level manifests a trait and the top level awakens it.
     * The owner hears of every level and trait.
     */
    public static void grantXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                               @Nonnull Ref<EntityStore> ownerRef,
                               @Nonnull HeldItemLocation held,
                               @Nonnull LifeBoundMetadata meta,
                               float amount,
                               @Nullable PlayerRef owner) {
        SkillTreeComponent skills = accessor.getComponent(ownerRef, SkillTreeComponent.getComponentType());
        float xp = amount * (skills == null ? 1f : SkillTreeManager.getLifeBoundXpGainMultiplier(skills));
        int maxLevel = config().getLifeBoundMaxLevel();
        if (xp <= 0f || meta.getLevel() >= maxLevel) {
            return;
        }
        LifeBoundMetadata grown = new LifeBoundMetadata(meta);
        grown.setXp(grown.getXp() + xp);
        List<String> traits = new ArrayList<>();
        int before = grown.getLevel();
        while (grown.getLevel() < maxLevel && grown.getXp() >= getXpRequiredForNext(grown.getLevel())) {
            grown.setXp(grown.getXp() - getXpRequiredForNext(grown.getLevel()));
            grown.setLevel(grown.getLevel() + 1);
            if (LifeBoundTraits.manifestsAt(grown.getLevel())) {
                traits.add(LifeBoundTraits.roll(grown));
            }
        }
        boolean awakened = !grown.isAwakened() && grown.getLevel() >= maxLevel;
        if (awakened) {
            grown.setAwakened(true);
            grown.setXp(0f);
        }
        write(held, grown);
        if (owner == null || !owner.isValid() || grown.getLevel() == before) {
            return;
        }
        owner.sendMessage(Text.of("server.cultivation.lifeBound.playerMsg.levelUp")
                .param("level", grown.getLevel()));
        CultivationNotices.sendNotification(owner, Text.of("server.cultivation.notice.lifeBoundLevel.primary"),
                Text.of("server.cultivation.notice.lifeBoundLevel.secondary").param("level", grown.getLevel()));
        for (String trait : traits) {
            owner.sendMessage(Text.of("server.cultivation.lifeBound.playerMsg.trait")
                    .param("trait", Text.of(LifeBoundTraits.nameKey(trait))));
        }
        if (awakened) {
            owner.sendMessage(Text.of("server.cultivation.lifeBound.playerMsg.awakened"));
        }
    }

    // ── Combat values ────────────────────────────────────────────────────

    /**
     * Damage percent a weapon treasure adds in its owner's hand: per level past the first,
     * capped, plus Keen Edge.
     */
    public static float getWeaponDamagePercent(@Nonnull LifeBoundMetadata meta) {
        LifeBoundConfig config = config();
        float levels = Math.min(config.getLifeBoundWeaponMaxDamagePercent(),
                config.getLifeBoundWeaponDamagePercentPerLevel() * (meta.getLevel() - 1));
        return levels + meta.getTrait(LifeBoundTraits.KEEN_EDGE);
    }

    /** Percent of a blow the treasure takes off for its owner: by level fraction plus Iron Skin, capped. */
    public static float getArmorReductionPercent(@Nonnull LifeBoundMetadata meta) {
        LifeBoundConfig config = config();
        int maxLevel = config.getLifeBoundMaxLevel();
        float fraction = maxLevel <= 1 ? 1f : (meta.getLevel() - 1) / (float) (maxLevel - 1);
        float reduction = config.getLifeBoundArmorReductionPercentAtMaxLevel() * fraction
                + meta.getTrait(LifeBoundTraits.IRON_SKIN);
        return Math.min(config.getLifeBoundArmorMaxDamageReductionPercent(), reduction);
    }

    // ── Display ──────────────────────────────────────────────────────────

    /** The bracketed suffix after the item's name: its level, or that it has awakened. */
    @Nonnull
    public static Message buildNameSuffix(@Nonnull LifeBoundMetadata meta) {
        return meta.isAwakened()
                ? Text.of("server.cultivation.lifeBound.nameSuffixAwakened").param("level", meta.getLevel())
                : Text.of("server.cultivation.lifeBound.nameSuffix").param("level", meta.getLevel());
    }

    /**
     * The tooltip lines: owner, level and XP, the bonuses it grants (the damage bonus only on a
     * weapon), its traits, and its awakening.
     */
    @Nonnull
    public static Message buildDescription(@Nonnull ItemStack stack, @Nonnull LifeBoundMetadata meta) {
        List<Message> lines = new ArrayList<>();
        lines.add(Text.of("server.cultivation.lifeBound.description.owner")
                .param("owner", meta.getOwnerName().isBlank() ? "?" : meta.getOwnerName()));
        float required = getXpRequiredForNext(meta.getLevel());
        lines.add(required == Float.MAX_VALUE
                ? Text.of("server.cultivation.lifeBound.description.levelMax").param("level", meta.getLevel())
                : Text.of("server.cultivation.lifeBound.description.level")
                        .param("level", meta.getLevel())
                        .param("xp", Math.round(meta.getXp()))
                        .param("required", Math.round(required)));
        // Only a weapon strikes with its treasure's edge; any treasure shields its owner.
        lines.add(FistManager.isWeapon(stack)
                ? Text.of("server.cultivation.lifeBound.description.bonuses")
                        .param("damage", Math.round(getWeaponDamagePercent(meta)))
                        .param("reduction", Math.round(getArmorReductionPercent(meta)))
                : Text.of("server.cultivation.lifeBound.description.bonusesWard")
                        .param("reduction", Math.round(getArmorReductionPercent(meta))));
        for (Map.Entry<String, Float> trait : meta.getTraits().entrySet()) {
            lines.add(Text.of("server.cultivation.lifeBound.description.trait")
                    .param("trait", Text.of(LifeBoundTraits.nameKey(trait.getKey())))
                    .param("amount", Math.round(trait.getValue())));
        }
        if (meta.isAwakened()) {
            lines.add(Text.of("server.cultivation.lifeBound.description.awakened")
                    .param("chance", Math.round(config().getAwakenedProcChance() * 100f))
                    .param("bonus", Math.round(config().getAwakenedBonusPercent())));
        }
        List<Message> joined = new ArrayList<>(lines.size() * 2);
        for (Message line : lines) {
            if (!joined.isEmpty()) {
                joined.add(Message.raw(" "));
            }
            joined.add(line);
        }
        return Message.join(joined.toArray(new Message[0]));
    }
}
