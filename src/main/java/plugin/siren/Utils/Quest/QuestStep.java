package plugin.siren.Utils.Quest;

import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One objective of a {@link QuestChain}. A chain's steps are worked in order; the progress on the
 * current one lives in {@link QuestProgress#getStepProgress()} and the step is done once that
 * reaches {@link #target()}.
 *
 * <p>Counts and role prefixes are suppliers, read whenever the step is checked, so a retuned
 * config applies to chains already under way.
 */
public sealed interface QuestStep
        permits QuestStep.TurnInItems, QuestStep.SlayRolePrefix, QuestStep.Speak, QuestStep.DialogChoiceStep {

    /** Translation key of the giver's line for this step, see {@link QuestChain#dialogKeyFor}. */
    @Nonnull
    String dialogKey();

    /** The progress that completes the step: a kill count, or 1 for the steps done at the giver. */
    int target();

    /**
     * True for the steps finished in conversation with the chain's giver (hand-in, speaking, a
     * choice); false for the steps worked in the field.
     */
    default boolean completedAtGiver() {
        return true;
    }

    /**
     * An item and how many of it a {@link TurnInItems} step wants. The amount is read at hand-in
     * time and is never below 1.
     */
    record ItemRequirement(@Nonnull String itemId, @Nonnull IntSupplier count) {

        public int amount() {
            return Math.max(1, count.getAsInt());
        }
    }

    /** Hand every listed item to the giver at once; nothing is taken until all of it is carried. */
    record TurnInItems(@Nonnull String dialogKey, @Nonnull List<ItemRequirement> items) implements QuestStep {

        public TurnInItems {
            // A snapshot, so the step cannot change after the chain is built.
            items = List.copyOf(items);
        }

        @Override
        public int target() {
            return 1;
        }
    }

    /**
     * Slay creatures whose NPC role starts with the prefix (ignoring case). Credited in the field
     * by the quest kill hook; a blank prefix matches nothing.
     */
    record SlayRolePrefix(@Nonnull String dialogKey, @Nonnull Supplier<String> rolePrefix,
                          @Nonnull IntSupplier count) implements QuestStep {

        @Override
        public int target() {
            return Math.max(1, count.getAsInt());
        }

        @Override
        public boolean completedAtGiver() {
            return false;
        }

        /** Whether a slain creature of {@code roleName} counts for this step. */
        public boolean matches(@Nullable String roleName) {
            String prefix = rolePrefix.get();
            if (roleName == null || prefix == null || prefix.isBlank()) {
                return false;
            }
            // Example: the prefix "Cultivation_Demonic" matches "cultivation_demonic_wolf".
            return roleName.toLowerCase(Locale.ROOT).startsWith(prefix.trim().toLowerCase(Locale.ROOT));
        }
    }

    /** Speak with the giver; done the moment the conversation is held. */
    record Speak(@Nonnull String dialogKey) implements QuestStep {

        @Override
        public int target() {
            return 1;
        }
    }

    /**
     * A branch: the player picks one of the option keys at the giver, and the picked 0-based index
     * is kept as the chain's choice index for later chapters to read.
     */
    record DialogChoiceStep(@Nonnull String dialogKey, @Nonnull List<String> optionKeys) implements QuestStep {

        public DialogChoiceStep {
            optionKeys = List.copyOf(optionKeys);
        }

        @Override
        public int target() {
            return 1;
        }
    }
}
