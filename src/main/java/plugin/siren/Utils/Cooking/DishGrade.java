/*
 * Names the three quality grades a cooked dish can carry, each paired with the translation key
 * used to label it, and turns a stored grade name back into a constant.
 */
package plugin.siren.Utils.Cooking;

import javax.annotation.Nullable;

public enum DishGrade {
    PLAIN("server.cultivation.spiritCooking.grade.plain"),
    GOOD("server.cultivation.spiritCooking.grade.good"),
    EXQUISITE("server.cultivation.spiritCooking.grade.exquisite");

    private final String translationKey;

    DishGrade(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * Trims the input and compares it with the constant names ignoring case, so " good " gives
     * GOOD; null, blank or unknown names give null.
     */
    @Nullable
    public static DishGrade fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }

        for (DishGrade grade : values()) {
            if (grade.name().equalsIgnoreCase(name.trim())) {
                return grade;
            }
        }

        return null;
    }
}
