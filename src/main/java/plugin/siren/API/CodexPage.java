package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * The page a {@link CodexEntry}'s body writes into, for one reader. Each call appends a block
 * (paragraph, heading, note, stat line, divider or recipe) and returns the page, so calls chain;
 * the codex screen then renders {@link #getBlocks()} in order.
 */
public final class CodexPage {

    /** What a block is drawn as. */
    public enum Kind {
        PARAGRAPH,
        HEADING,
        NOTE,
        DIVIDER,
        /** A label and a value on one line. */
        STAT,
        /** The crafting recipe of an item id. */
        RECIPE
    }

    /**
     * One block. {@code text} is the paragraph, heading, note or stat label; {@code value} the
     * stat value; {@code itemId} the recipe's item. Unused parts are null.
     */
    public record Block(@Nonnull Kind kind, @Nullable Message text, @Nullable Message value,
                        @Nullable String itemId) {
    }

    private final ComponentAccessor<EntityStore> accessor;
    private final Ref<EntityStore> ref;
    private final PlayerRef playerRef;
    private final List<Block> blocks = new ArrayList<>();

    public CodexPage(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                     @Nonnull PlayerRef playerRef) {
        this.accessor = accessor;
        this.ref = ref;
        this.playerRef = playerRef;
    }

    /** The reader's entity store, for personal pages. */
    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return accessor;
    }

    /** The reader's entity. */
    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** The blocks written so far, in order. */
    @Nonnull
    public List<Block> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }

    @Nonnull
    public CodexPage paragraph(@Nonnull String key) {
        return paragraph(Text.of(key));
    }

    @Nonnull
    public CodexPage paragraph(@Nonnull Message text) {
        return add(Kind.PARAGRAPH, text, null, null);
    }

    @Nonnull
    public CodexPage heading(@Nonnull String key) {
        return heading(Text.of(key));
    }

    @Nonnull
    public CodexPage heading(@Nonnull Message text) {
        return add(Kind.HEADING, text, null, null);
    }

    @Nonnull
    public CodexPage note(@Nonnull String key) {
        return note(Text.of(key));
    }

    @Nonnull
    public CodexPage note(@Nonnull Message text) {
        return add(Kind.NOTE, text, null, null);
    }

    /** Adds the note only when {@code condition} holds; the chain continues either way. */
    @Nonnull
    public CodexPage noteIf(boolean condition, @Nonnull String key) {
        return condition ? note(key) : this;
    }

    @Nonnull
    public CodexPage noteIf(boolean condition, @Nonnull Message text) {
        return condition ? note(text) : this;
    }

    @Nonnull
    public CodexPage divider() {
        return add(Kind.DIVIDER, null, null, null);
    }

    /** The crafting recipe that makes {@code itemId}. */
    @Nonnull
    public CodexPage recipe(@Nonnull String itemId) {
        return add(Kind.RECIPE, null, null, itemId);
    }

    @Nonnull
    public CodexPage stat(@Nonnull Message label, @Nonnull Message value) {
        return add(Kind.STAT, label, value, null);
    }

    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, @Nonnull Message value) {
        return stat(Text.of(labelKey), value);
    }

    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, @Nonnull String value) {
        return stat(Text.of(labelKey), Message.raw(value));
    }

    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, int value) {
        return stat(labelKey, String.valueOf(value));
    }

    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, long value) {
        return stat(labelKey, String.valueOf(value));
    }

    /** Decimal values are shown through {@link #formatNumber}. */
    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, float value) {
        return stat(labelKey, formatNumber(value));
    }

    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, double value) {
        return stat(labelKey, formatNumber((float) value));
    }

    @Nonnull
    private CodexPage add(@Nonnull Kind kind, @Nullable Message text, @Nullable Message value,
                          @Nullable String itemId) {
        blocks.add(new Block(kind, text, value, itemId));
        return this;
    }

    /**
     * A number with at most two decimals and no trailing zeros: 2.0 gives "2", 1.50 gives "1.5",
     * 0.125 gives "0.13". Non-finite values are shown as Java prints them.
     */
    @Nonnull
    public static String formatNumber(float value) {
        if (!Float.isFinite(value)) {
            return String.valueOf(value);
        }
        BigDecimal rounded = new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2, so the plain form is taken.
        String text = rounded.toPlainString();
        return "-0".equals(text) ? "0" : text;
    }

    /** A 0..1 fraction as a percent: 0.25 gives "25%", 0.005 gives "0.5%". */
    @Nonnull
    public static String formatPercent(float fraction) {
        return formatNumber(fraction * 100f) + "%";
    }
}
