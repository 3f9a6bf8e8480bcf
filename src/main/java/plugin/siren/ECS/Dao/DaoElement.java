/*
 * Models elemental affinities as enum constants grouped into two five-element cycles (CLASSIC and
 * SHADOW) plus DUCK, which sits on neither cycle, each carrying a damage cause id and a
 * translation key. An element's position in its cycle drives overcomes and overcomeBy, and
 * counters and counteredBy build on those with special rules for the OFF ring. mutantFallback maps
 * each shadow element onto a classic one. fromName and fromDamageCauseId look constants up and
 * return null when nothing matches.
 */
package plugin.siren.ECS.Dao;

import javax.annotation.Nullable;

public enum DaoElement {
    WOOD("Cultivation_Wood", "server.cultivation.dao.element.wood", Ring.CLASSIC),
    EARTH("Cultivation_Earth", "server.cultivation.dao.element.earth", Ring.CLASSIC),
    WATER("Cultivation_Water", "server.cultivation.dao.element.water", Ring.CLASSIC),
    FIRE("Fire", "server.cultivation.dao.element.fire", Ring.CLASSIC),
    METAL("Cultivation_Metal", "server.cultivation.dao.element.metal", Ring.CLASSIC),
    ICE("Ice", "server.cultivation.dao.element.ice", Ring.SHADOW),
    WIND("Cultivation_Wind", "server.cultivation.dao.element.wind", Ring.SHADOW),
    POISON("Poison", "server.cultivation.dao.element.poison", Ring.SHADOW),
    LIGHTNING("Cultivation_Lightning", "server.cultivation.dao.element.lightning", Ring.SHADOW),
    VOID("Cultivation_Void", "server.cultivation.dao.element.voidElement", Ring.SHADOW),
    DUCK("Cultivation_Duck", "server.cultivation.dao.element.duck", Ring.OFF); // Separate off-ring element

    public enum Ring { CLASSIC, SHADOW, OFF }

    private final String damageCauseId;
    private final String translationKey;
    private final Ring ring;

    DaoElement(String damageCauseId, String translationKey, Ring ring) {
        this.damageCauseId = damageCauseId;
        this.translationKey = translationKey;
        this.ring = ring;
    }

    public String getDamageCauseId() { return damageCauseId; }
    public String getTranslationKey() { return translationKey; }
    public Ring getRing() { return ring; }
    public boolean isClassicRing() { return ring == Ring.CLASSIC; }

    public boolean isOffRing() { return ring == Ring.OFF; }

    /** Step forward within the cycle — the element this attribute suppresses. */
    public DaoElement overcomes() {
        // ringOf builds a new array on each call, and its order defines the cycle: FIRE sits at
        // index 3, so it overcomes index 4, METAL, while METAL at index 4 wraps to index 0, WOOD.
        // For DUCK the array is empty, so the loop never runs and the method falls through to
        // return the element itself.
        DaoElement[] ring = ringOf(this.ring);
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == this) return ring[(i + 1) % ring.length];
        }
        return this; // Off-ring element overcomes nothing.
    }

    /** Step backward within the cycle — the element that suppresses this attribute. */
    public DaoElement overcomeBy() {
        DaoElement[] ring = ringOf(this.ring);
        for (int i = 0; i < ring.length; i++) {
            // Adding ring.length before the modulo keeps the index non-negative, because Java's %
            // keeps the sign of a negative left operand: WOOD at index 0 gives (0 - 1 + 5) % 5 =
            // 4, METAL.
            if (ring[i] == this) return ring[(i - 1 + ring.length) % ring.length];
        }
        return this; // Off-ring element is overcome by nothing.
    }

    /**
     * Whether this element counters {@code other}. An off-ring element counters every
     * ring element; ring elements never counter an off-ring one.
     */
    public boolean counters(@Nullable DaoElement other) {
        // Worked cases: DUCK.counters(FIRE) is true, FIRE.counters(DUCK) is false, and
        // WATER.counters(FIRE) is true because WATER overcomes FIRE. Across the two cycles the
        // answer is always false: WATER.counters(ICE) compares FIRE with ICE.
        if (other == null) return false;
        if (this.ring == Ring.OFF && other.ring != Ring.OFF) return true;
        if (other.ring == Ring.OFF) return false;
        return overcomes() == other;
    }

    /** Inverse of {@link #counters(DaoElement)}. */
    public boolean counteredBy(@Nullable DaoElement other) {
        if (other == null) return false;
        // Mirrors counters: an OFF element is never countered, and every ring element is countered
        // by an OFF one. For two elements on the same ring, a.counteredBy(b) equals b.counters(a).
        if (this.ring == Ring.OFF) return false;
        if (other.ring == Ring.OFF) return true;
        return overcomeBy() == other;
    }

    private static DaoElement[] ringOf(Ring ring) {
        return switch (ring) {
            // The order of these lists is the cycle used by overcomes and overcomeBy, so
            // reordering entries changes which element counters which.
            case CLASSIC -> new DaoElement[] { WOOD, EARTH, WATER, FIRE, METAL };
            case SHADOW -> new DaoElement[] { ICE, WIND, POISON, LIGHTNING, VOID };
            case OFF -> new DaoElement[0];
        };
    }

    /** Classic-element fallback for shadow elements; other elements map to themselves. */
    public DaoElement mutantFallback() {
        return switch (this) {
            case ICE -> WATER;
            case WIND -> WOOD;
            case POISON -> EARTH;
            case LIGHTNING -> FIRE;
            case VOID -> METAL;
            default -> this;
        };
    }

    @Nullable
    public static DaoElement fromName(@Nullable String name) {
        // The input is trimmed and compared without regard to case, so " fire " resolves to FIRE,
        // while null or blank input returns null immediately.
        if (name == null || name.isBlank()) return null;
        for (DaoElement e : values()) {
            if (e.name().equalsIgnoreCase(name.trim())) return e;
        }
        return null;
    }

    @Nullable
    public static DaoElement fromDamageCauseId(@Nullable String damageCauseId) {
        if (damageCauseId == null) return null;
        for (DaoElement e : values()) {
            // Unlike fromName, this match is exact and case-sensitive against the stored id.
            if (e.damageCauseId.equals(damageCauseId)) return e;
        }
        return null;
    }
}
