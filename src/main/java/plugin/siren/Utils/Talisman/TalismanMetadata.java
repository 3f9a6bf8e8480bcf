package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * An inscribed talisman's state, stored on the stack under the {@value #KEY} metadata key: its
 * grade, the element it was inscribed with, and the charges it has left.
 */
public class TalismanMetadata {

	/** Metadata key shared by TalismanManager's stamp and read-back. */
	public static final String KEY = "Talisman";

	public static final BuilderCodec<TalismanMetadata> CODEC = BuilderCodec.<TalismanMetadata>builder(
					TalismanMetadata.class, TalismanMetadata::new)
			.append(new KeyedCodec<>("Grade", Codec.STRING), (meta, value) -> meta.grade = value, meta -> meta.grade).add()
			.append(new KeyedCodec<>("Element", Codec.STRING), (meta, value) -> meta.element = value, meta -> meta.element).add()
			.append(new KeyedCodec<>("Charges", Codec.INTEGER), (meta, value) -> meta.charges = value, meta -> meta.charges).add()
			.build();
	public static final KeyedCodec<TalismanMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

	/** Enum names, so the codec stores plain strings; a blank element means none. */
	private String grade = TalismanGrade.YELLOW.name();
	private String element = "";
	private int charges;

	public TalismanMetadata() {
	}

	public TalismanMetadata(@Nonnull TalismanGrade grade, @Nullable DaoElement element, int charges) {
		this.grade = grade.name();
		this.element = element == null ? "" : element.name();
		this.charges = charges;
	}

	/** A stored name that matches no grade resolves to YELLOW. */
	@Nonnull
	public TalismanGrade getGrade() {
		TalismanGrade resolved = TalismanGrade.fromName(grade);
		return resolved == null ? TalismanGrade.YELLOW : resolved;
	}

	@Nullable
	public DaoElement getElement() {
		return DaoElement.fromName(element);
	}

	public int getCharges() {
		return Math.max(0, charges);
	}

	/** A copy with {@code remaining} charges and the same grade and element. */
	@Nonnull
	public TalismanMetadata withCharges(int remaining) {
		TalismanMetadata copy = new TalismanMetadata();
		copy.grade = this.grade;
		copy.element = this.element;
		copy.charges = remaining;
		return copy;
	}
}
