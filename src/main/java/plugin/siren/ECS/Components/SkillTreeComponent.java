package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A cultivator's passive skill tree: the nodes they hold and their unspent skill points.
 *
 * <p>Nodes bought with points are remembered apart from nodes granted for free (quest and admin
 * grants), so a respec refunds exactly what was paid and leaves granted nodes in place.</p>
 */
public class SkillTreeComponent implements Component<EntityStore> {

    /**
     * Negative point counts load as 0. The granted set is kept a subset of the unlocked set on
     * load, so a file that lists a granted node the unlocked list lacks unlocks it.
     */
    public static final BuilderCodec<SkillTreeComponent> CODEC = BuilderCodec.builder(
            SkillTreeComponent.class,
            SkillTreeComponent::new)
            .append(new KeyedCodec<>("AvailablePoints", Codec.INTEGER),
                    (component, value) -> component.availablePoints = Math.max(0, value),
                    component -> component.availablePoints)
            .add()
            .append(new KeyedCodec<>("SpentPoints", Codec.INTEGER),
                    (component, value) -> component.spentPoints = Math.max(0, value),
                    component -> component.spentPoints)
            .add()
            .append(new KeyedCodec<>("UnlockedNodes", new ArrayCodec<>(Codec.STRING, String[]::new)),
                    (component, value) -> component.unlocked.addAll(Arrays.asList(value)),
                    component -> component.unlocked.toArray(new String[0]))
            .add()
            .append(new KeyedCodec<>("GrantedNodes", new ArrayCodec<>(Codec.STRING, String[]::new)),
                    (component, value) -> {
                        component.granted.addAll(Arrays.asList(value));
                        component.unlocked.addAll(component.granted);
                    },
                    component -> component.granted.toArray(new String[0]))
            .add()
            .build();

    public static ComponentType<EntityStore, SkillTreeComponent> getComponentType() {
        return Cultivation.get().getSkillTreeComponentType();
    }

    /** Insertion order keeps the saved list in the order the nodes were taken. */
    private final Set<String> unlocked = new LinkedHashSet<>();
    /** Nodes unlocked for free; always also present in {@link #unlocked}. */
    private final Set<String> granted = new LinkedHashSet<>();
    private int availablePoints;
    /** Points paid for the nodes in {@link #unlocked} that are not granted; what a respec refunds. */
    private int spentPoints;

    public SkillTreeComponent() {
        this.availablePoints = 0;
        this.spentPoints = 0;
    }

    /** A deep copy, so editing the copy never reaches the source (profiles keep such copies). */
    public SkillTreeComponent(@Nonnull SkillTreeComponent other) {
        this.unlocked.addAll(other.unlocked);
        this.granted.addAll(other.granted);
        this.availablePoints = other.availablePoints;
        this.spentPoints = other.spentPoints;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SkillTreeComponent(this);
    }

    public boolean isUnlocked(@Nonnull String nodeId) {
        return unlocked.contains(nodeId);
    }

    /** Whether the node was granted for free rather than bought. */
    public boolean isGranted(@Nonnull String nodeId) {
        return granted.contains(nodeId);
    }

    /** Read-only view of every unlocked node id, bought and granted. */
    @Nonnull
    public Set<String> getUnlockedNodeIds() {
        return Collections.unmodifiableSet(unlocked);
    }

    public int getAvailablePoints() {
        return availablePoints;
    }

    public int getSpentPoints() {
        return spentPoints;
    }

    /** True when at least {@code cost} points are unspent; a cost of 0 or less always passes. */
    public boolean hasPoints(int cost) {
        return cost <= 0 || availablePoints >= cost;
    }

    /**
     * Moves {@code cost} points from unspent to spent. A non-positive cost spends nothing; a cost
     * above the balance spends only what is there.
     */
    public void spendPoints(int cost) {
        if (cost <= 0) return;
        int paid = Math.min(cost, availablePoints);
        availablePoints -= paid;
        spentPoints += paid;
    }

    /** Marks a bought node unlocked. Pay with {@link #spendPoints} first. */
    public void unlock(@Nonnull String nodeId) {
        unlocked.add(nodeId);
    }

    /** Marks a node unlocked for free; a respec keeps it. */
    public void unlockGranted(@Nonnull String nodeId) {
        unlocked.add(nodeId);
        granted.add(nodeId);
    }

    /** Adds earned points; non-positive amounts are ignored. */
    public void addPoints(int points) {
        if (points > 0) {
            availablePoints += points;
        }
    }

    /**
     * Takes back earned points, e.g. after a demotion. Only unspent points are taken: the balance
     * stops at 0 and nodes already bought stay unlocked.
     */
    public void revokePoints(int points) {
        if (points > 0) {
            availablePoints = Math.max(0, availablePoints - points);
        }
    }

    /**
     * Forgets every bought node and returns its points to the unspent balance. Granted nodes are
     * kept.
     *
     * @return the number of points refunded
     */
    public int respec() {
        int refunded = spentPoints;
        unlocked.retainAll(granted);
        availablePoints += refunded;
        spentPoints = 0;
        return refunded;
    }
}
