/*
 * Rebuilds an item stack's display name and tooltip from four metadata layers stored on the stack
 * itself: life-bound, refinement, weapon spirit and forging. refresh reads every layer through its
 * manager and returns the stack as is when all four are absent. Otherwise buildName and
 * buildDescription each turn the same four values into one message, and the pair is written as a
 * fresh "ItemDisplay" entry. Names get a refinement prefix, then life-bound, spirit and forging
 * suffixes in that fixed order, while joinLines merges the description blocks. The class keeps no
 * state, so calls can come in any order.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Forging.ForgeMetadata;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Refinement.RefinementMetadata;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritMetadata;

/**
 * Rebuilds an item's full display (name + tooltip description) from the stack's persisted
 * metadata layers. Any site that changes a displayed metadata layer calls refresh() once to
 * re-display the whole item.
 */
public final class ItemDisplayComposer {

    /**
     * Blocks instantiation, since every member is static.
     */
    private ItemDisplayComposer() {}

    /**
     * Re-renders a stack's display from the persisted state of every display-affecting metadata
     * layer (life-bound, refinement, weapon spirit, forging). The name starts from the item's
     * translation, then each layer's name/description block is appended. A stack carrying none of
     * those layers is returned untouched.
     */
    @Nonnull
    public static ItemStack refresh(@Nonnull final ItemStack stack) {
        // Any layer may be null, and each later step checks its own layer, so an item can carry
        // any mix of the four.
        final LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        final RefinementMetadata refinement = RefinementManager.readMetadata(stack);
        final WeaponSpiritMetadata spirit = WeaponSpiritManager.readMetadata(stack);
        final ForgeMetadata forging = ForgingManager.readMetadata(stack);
        // Nothing is written on this path, so an ItemDisplay entry left by an earlier call stays
        // on the stack.
        if (lifeBound == null && refinement == null && spirit == null && forging == null) {
            return stack;
        }

        // A new display object on every call replaces the whole entry, so prefixes and suffixes
        // from earlier refreshes never pile up.
        final ItemDisplayMetadata display = new ItemDisplayMetadata();
        display.setName(buildName(stack, lifeBound, refinement, spirit, forging));
        display.setDescription(buildDescription(stack, lifeBound, refinement, spirit, forging));
        // The result comes back as a return value, so callers must keep the returned stack.
        return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    @Nonnull
    private static Message buildName(@Nonnull final ItemStack stack,
                                     @Nullable final LifeBoundMetadata lifeBound,
                                     @Nullable final RefinementMetadata refinement,
                                     @Nullable final WeaponSpiritMetadata spirit,
                                     @Nullable final ForgeMetadata forging) {
        // Every branch below wraps this base, so the order of the branches sets the final word
        // order, for example "<element prefix> <item> <life-bound> <spirit> <forge tier>".
        Message name = stack.getItem().getTranslationMessage();

        // Refinement: an element prefix in front of the name.
        final DaoElement element = refinement == null ? null : refinement.getElement();
        // A non-null element already implies a non-null refinement, and tier 0 counts as
        // unrefined, so no prefix is shown.
        if (element != null && refinement.getTier() > 0) {
            name = Message.join(
                    Text.of("server.cultivation.refinement.namePrefix")
                            .param("element", Text.of(element.getTranslationKey())),
                    Message.raw(" "), name);
        }

        // Life-bound: a suffix supplied by the manager.
        if (lifeBound != null) {
            name = Message.join(name, Message.raw(" "), LifeBoundManager.buildNameSuffix(lifeBound));
        }

        // Weapon spirit: an awakened-weapon tail — the unnamed variant, or the named one once the
        // spirit has been given a name.
        if (spirit != null && spirit.isAwakened()) {
            final String spiritName = spirit.getSpiritName();
            // An empty or whitespace-only name picks the unnamed key, which takes only the level
            // parameter.
            final Message suffix = spiritName.isBlank()
                    ? Text.of("server.cultivation.weaponSpirit.nameSuffix")
                            .param("level", String.valueOf(spirit.getLevel()))
                    : Text.of("server.cultivation.weaponSpirit.namedSuffix")
                            .param("name", spiritName)
                            .param("level", String.valueOf(spirit.getLevel()));
            name = Message.join(name, Message.raw(" "), suffix);
        }

        // Forging: a tier numeral tail marks a forged item's tier.
        if (forging != null && forging.getTier() > 0) {
            // The forging tier goes through the refinement numeral helper, so both layers show
            // tiers in the same numeral style.
            name = Message.join(name, Message.raw(" "),
                    Text.of("server.cultivation.forging.nameSuffix")
                            .param("tier", RefinementManager.getTierNumeral(forging.getTier())));
        }

        return name;
    }

    @Nonnull
    private static Message buildDescription(@Nonnull final ItemStack stack,
                                            @Nullable final LifeBoundMetadata lifeBound,
                                            @Nullable final RefinementMetadata refinement,
                                            @Nullable final WeaponSpiritMetadata spirit,
                                            @Nullable final ForgeMetadata forging) {
        Message refine = null;
        final DaoElement element = refinement == null ? null : refinement.getElement();
        // Same condition as the name prefix, so the refinement prefix and its tooltip block always
        // appear together.
        if (element != null && refinement.getTier() > 0) {
            refine = Text.of("server.cultivation.refinement.description")
                    .param("element", Text.of(element.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(refinement.getTier()))
                    .param("percent", String.valueOf(Math.round(
                            RefinementManager.getDamageBonusPercent(refinement.getTier()))));
        }

        final Message lifeBoundDesc = lifeBound == null
                ? null : LifeBoundManager.buildDescription(stack, lifeBound);

        Message spiritDesc = null;
        if (spirit != null && spirit.isAwakened()) {
            final String spiritName = spirit.getSpiritName();
            spiritDesc = spiritName.isBlank()
                    ? Text.of("server.cultivation.weaponSpirit.tooltipLine")
                            .param("level", String.valueOf(spirit.getLevel()))
                    : Text.of("server.cultivation.weaponSpirit.namedTooltipLine")
                            .param("name", spiritName)
                            .param("level", String.valueOf(spirit.getLevel()));
        }

        Message forgeDesc = null;
        // Tier 0 gives no forging block, matching the missing name suffix.
        if (forging != null && forging.getTier() > 0) {
            forgeDesc = Text.of("server.cultivation.forging.tooltipLine")
                    .param("tier", RefinementManager.getTierNumeral(forging.getTier()))
                    .param("grade", Text.of(forging.getGrade().getTranslationKey()));
        }

        // The blocks stay in this fixed order, and any null one is skipped.
        return joinLines(refine, lifeBoundDesc, spiritDesc, forgeDesc);
    }

    /** Joins the present lines, space-separated; returns an empty raw message when none present. */
    @Nonnull
    private static Message joinLines(@Nullable final Message... lines) {
        // Sized for the worst case, where every argument is present.
        final List<Message> present = new ArrayList<>(lines.length);
        for (final Message line : lines) {
            if (line == null) continue;
            // A separator goes in only before the second and later lines, so (A, null, B) becomes
            // [A, " ", B], with no space at either end.
            if (!present.isEmpty()) {
                present.add(Message.raw(" "));
            }
            present.add(line);
        }
        // Layers can be present and still give no line, for example a refinement with tier 0 only,
        // so an empty raw message stands in for the description.
        return present.isEmpty() ? Message.raw("") : Message.join(present.toArray(new Message[0]));
    }
}
