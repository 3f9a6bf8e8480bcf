package plugin.siren.Utils.Talisman;

import javax.annotation.Nullable;

/**
 * The grade a talisman was inscribed at, lowest first. The ordinal is the number of grade steps
 * above {@link #YELLOW}, which the charge count and the mastery XP award multiply.
 */
public enum TalismanGrade {
	YELLOW("server.cultivation.talisman.grade.yellow"),
	PROFOUND("server.cultivation.talisman.grade.profound"),
	EARTH("server.cultivation.talisman.grade.earth"),
	HEAVEN("server.cultivation.talisman.grade.heaven");

	/**
	 * A new grade needs a matching translation entry and a case in TalismanConfig.getGradePotency.
	 */
	private final String translationKey;

	TalismanGrade(String translationKey) {
		this.translationKey = translationKey;
	}

	/** The translation key of this grade's label. */
	public String getTranslationKey() {
		return translationKey;
	}

	/**
	 * Matching ignores case and surrounding whitespace. Null, blank or unknown names return null.
	 */
	@Nullable
	public static TalismanGrade fromName(@Nullable String name) {
		if (name == null || name.isBlank()) return null;
		for (TalismanGrade grade : values()) {
			if (grade.name().equalsIgnoreCase(name.trim())) return grade;
		}
		return null;
	}
}
