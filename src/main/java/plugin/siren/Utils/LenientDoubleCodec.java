package plugin.siren.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.Codec;

import javax.annotation.Nullable;

/**
 * A {@link Double} codec for values typed by players into UI text fields. Where a strict codec
 * would fail the whole event, this one reads anything that does not parse as a finite number
 * (blank input, letters, NaN, infinities) as {@code null}, so the page can answer with a friendly
 * "bad number" message. Spaces, underscores and thousands commas are ignored: " 1,500 " reads as
 * 1500.0.
 */
public final class LenientDoubleCodec implements Codec<Double> {

    public static final LenientDoubleCodec INSTANCE = new LenientDoubleCodec();

    private LenientDoubleCodec() {
    }

    @Nullable
    @Override
    public Double decode(@Nullable JsonElement json) {
        if (json == null || json instanceof JsonNull || !json.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            return Double.isFinite(value) ? value : null;
        }
        if (!primitive.isString()) {
            return null;
        }
        String text = primitive.getAsString().replaceAll("[\\s_,]", "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            double value = Double.parseDouble(text);
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public JsonElement encode(@Nullable Double value) {
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }
}
