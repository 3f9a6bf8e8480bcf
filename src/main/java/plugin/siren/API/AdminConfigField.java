package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One editable value of an {@link AdminConfigSection}. The field reads and writes the live config
 * through the getter and setter it was built with; nothing is saved until the section's
 * {@code save()} runs. Built through the {@code CultivationAPI.newAdmin...Field} factories.
 */
public final class AdminConfigField {

    /** How the value is edited and parsed. */
    public enum Kind {
        /** A decimal number. */
        NUMBER,
        /** A whole number; decimal input is truncated toward zero. */
        INTEGER,
        /** An on/off switch. */
        BOOLEAN,
        /** Free text. */
        TEXT
    }

    private final String key;
    private final Message label;
    private final Kind kind;
    private final DoubleSupplier numberGetter;
    private final DoubleConsumer numberSetter;
    private final BooleanSupplier booleanGetter;
    private final Consumer<Boolean> booleanSetter;
    private final Supplier<String> textGetter;
    private final Consumer<String> textSetter;

    private AdminConfigField(@Nonnull String key, @Nonnull Message label, @Nonnull Kind kind,
                             @Nullable DoubleSupplier numberGetter, @Nullable DoubleConsumer numberSetter,
                             @Nullable BooleanSupplier booleanGetter, @Nullable Consumer<Boolean> booleanSetter,
                             @Nullable Supplier<String> textGetter, @Nullable Consumer<String> textSetter) {
        this.key = key;
        this.label = label;
        this.kind = kind;
        this.numberGetter = numberGetter;
        this.numberSetter = numberSetter;
        this.booleanGetter = booleanGetter;
        this.booleanSetter = booleanSetter;
        this.textGetter = textGetter;
        this.textSetter = textSetter;
    }

    static AdminConfigField number(@Nonnull String key, @Nonnull Message label,
                                   @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        return new AdminConfigField(key, label, Kind.NUMBER, getter, setter, null, null, null, null);
    }

    static AdminConfigField integer(@Nonnull String key, @Nonnull Message label,
                                    @Nonnull DoubleSupplier getter, @Nonnull DoubleConsumer setter) {
        return new AdminConfigField(key, label, Kind.INTEGER, getter, setter, null, null, null, null);
    }

    static AdminConfigField bool(@Nonnull String key, @Nonnull Message label,
                                 @Nonnull BooleanSupplier getter, @Nonnull Consumer<Boolean> setter) {
        return new AdminConfigField(key, label, Kind.BOOLEAN, null, null, getter, setter, null, null);
    }

    static AdminConfigField text(@Nonnull String key, @Nonnull Message label,
                                 @Nonnull Supplier<String> getter, @Nonnull Consumer<String> setter) {
        return new AdminConfigField(key, label, Kind.TEXT, null, null, null, null, getter, setter);
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Message getLabel() {
        return label;
    }

    @Nonnull
    public Kind getKind() {
        return kind;
    }

    /**
     * The current value as the editor shows it: numbers without a trailing ".0" (a float as entered,
     * 1.55 not 1.5499999523162842), integers as whole numbers, switches as "true"/"false", text as
     * is ("" for none).
     */
    @Nonnull
    public String getDisplayValue() {
        return switch (kind) {
            case NUMBER -> {
                double value = numberGetter.getAsDouble();
                yield value == Math.rint(value) && !Double.isInfinite(value)
                        ? String.valueOf((long) value)
                        : (float) value == value ? String.valueOf((float) value) : String.valueOf(value);
            }
            case INTEGER -> String.valueOf((long) numberGetter.getAsDouble());
            case BOOLEAN -> String.valueOf(booleanGetter.getAsBoolean());
            case TEXT -> {
                String value = textGetter.get();
                yield value == null ? "" : value;
            }
        };
    }

    /** The current numeric value; switches read as 1 or 0 and text as NaN. */
    public double getNumber() {
        return switch (kind) {
            case NUMBER, INTEGER -> numberGetter.getAsDouble();
            case BOOLEAN -> booleanGetter.getAsBoolean() ? 1 : 0;
            case TEXT -> Double.NaN;
        };
    }

    public boolean getBoolean() {
        return kind == Kind.BOOLEAN ? booleanGetter.getAsBoolean() : getNumber() != 0;
    }

    /**
     * Parses {@code input} for this field's kind and writes it through the setter. Numbers must be
     * finite; integers drop their fraction; switches accept true/false, on/off, yes/no and 1/0.
     *
     * @return false, writing nothing, when the input does not parse
     */
    public boolean apply(@Nullable String input) {
        if (input == null) {
            return false;
        }
        String trimmed = input.trim();
        switch (kind) {
            case NUMBER, INTEGER -> {
                double value;
                try {
                    value = Double.parseDouble(trimmed);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (!Double.isFinite(value)) {
                    return false;
                }
                numberSetter.accept(kind == Kind.INTEGER ? (double) (long) value : value);
                return true;
            }
            case BOOLEAN -> {
                Boolean value = parseBoolean(trimmed);
                if (value == null) {
                    return false;
                }
                booleanSetter.accept(value);
                return true;
            }
            case TEXT -> {
                textSetter.accept(trimmed);
                return true;
            }
        }
        return false;
    }

    /** Flips a switch; does nothing for other kinds and returns the switch's new state. */
    public boolean toggle() {
        if (kind != Kind.BOOLEAN) {
            return false;
        }
        boolean next = !booleanGetter.getAsBoolean();
        booleanSetter.accept(next);
        return next;
    }

    @Nullable
    private static Boolean parseBoolean(@Nonnull String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes", "1" -> Boolean.TRUE;
            case "false", "off", "no", "0" -> Boolean.FALSE;
            default -> null;
        };
    }
}
