package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * The player's bound spirit beast: which species it is, its own realm, stage and XP, and how many
 * evolutions it has walked. Lives on the OWNER's entity; the summoned body is a separate NPC
 * referenced by beastRef.
 */
public class SpiritBeastComponent implements Component<EntityStore> {

    /**
     * Only the binding and the beast's progress are persisted. The body ref, the mount flag, the
     * art cooldowns and the art buffs are runtime state and come back empty after a rejoin, so a
     * rejoining owner finds the beast dismissed.
     */
    public static final BuilderCodec<SpiritBeastComponent> CODEC = BuilderCodec.builder(SpiritBeastComponent.class, SpiritBeastComponent::new)
            .append(new KeyedCodec<>("SpeciesRoleId", Codec.STRING), (c, v) -> c.speciesRoleId = v, c -> c.speciesRoleId).add()
            .append(new KeyedCodec<>("Realm", Codec.INTEGER), (c, v) -> c.realm = v, c -> c.realm).add()
            .append(new KeyedCodec<>("Stage", Codec.INTEGER), (c, v) -> c.stage = v, c -> c.stage).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT), (c, v) -> c.xp = v, c -> c.xp).add()
            .append(new KeyedCodec<>("Evolutions", Codec.INTEGER), (c, v) -> c.evolutions = v, c -> c.evolutions).add()
            .build();

    /**
     * Blank means no beast is bound.
     */
    private String speciesRoleId = "";
    /**
     * Stored as ordinals, like the owner's own CultivationComponent.
     */
    private int realm;
    private int stage;
    private float xp;
    private int evolutions;

    @Nullable
    private Ref<EntityStore> beastRef;
    /**
     * True while the body out in the world is the rideable mount role rather than the companion.
     */
    private boolean mountBody;
    /** Art id to the wall-clock millis at which it is ready again. */
    private final Map<String, Long> artReadyAtMillis = new HashMap<>();
    private long stoneHideUntilMillis;
    private float stoneHidePercent;
    private long howlUntilMillis;
    private float howlPercent;

    public static ComponentType<EntityStore, SpiritBeastComponent> getComponentType() {
        return Cultivation.get().getSpiritBeastComponentType();
    }

    public SpiritBeastComponent() {
    }

    /**
     * Copies the binding and progress only; the copy holds no body, cooldowns or buffs.
     */
    public SpiritBeastComponent(SpiritBeastComponent other) {
        this.speciesRoleId = other.speciesRoleId;
        this.realm = other.realm;
        this.stage = other.stage;
        this.xp = other.xp;
        this.evolutions = other.evolutions;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SpiritBeastComponent(this);
    }

    public boolean hasBeast() {
        return speciesRoleId != null && !speciesRoleId.isBlank();
    }

    @Nonnull
    public String getSpeciesRoleId() {
        return speciesRoleId == null ? "" : speciesRoleId;
    }

    /**
     * Binds a fresh beast: Body Refinement, Early stage, no XP and no evolutions behind it. The
     * caller dismisses any old body first.
     */
    public void bind(@Nonnull String roleId) {
        this.speciesRoleId = roleId;
        this.realm = 0;
        this.stage = 0;
        this.xp = 0f;
        this.evolutions = 0;
        clearRuntime();
    }

    /** Forgets the beast entirely. The caller despawns its body first. */
    public void release() {
        this.speciesRoleId = "";
        this.realm = 0;
        this.stage = 0;
        this.xp = 0f;
        this.evolutions = 0;
        clearRuntime();
    }

    /**
     * Becomes the evolved species while keeping realm, stage and XP: an evolution is the same
     * animal grown greater. Art cooldowns reset, since the arts may differ.
     */
    public void evolveTo(@Nonnull String roleId) {
        this.speciesRoleId = roleId;
        this.evolutions++;
        this.artReadyAtMillis.clear();
    }

    private void clearRuntime() {
        this.beastRef = null;
        this.mountBody = false;
        this.artReadyAtMillis.clear();
        this.stoneHideUntilMillis = 0L;
        this.stoneHidePercent = 0f;
        this.howlUntilMillis = 0L;
        this.howlPercent = 0f;
    }

    @Nonnull
    public CultivationRealm getRealm() {
        return CultivationRealm.get(realm);
    }

    public void setRealm(@Nonnull CultivationRealm realm) {
        this.realm = realm.ordinal();
    }

    @Nonnull
    public CultivationStage getStage() {
        return CultivationStage.get(stage);
    }

    public void setStage(@Nonnull CultivationStage stage) {
        this.stage = stage.ordinal();
    }

    /**
     * The same linear level the owner's rank uses: realm x stages + stage, so Qi Condensation Late
     * is 1 x 4 + 2 = 6.
     */
    public int getGlobalLevel() {
        return getRealm().ordinal() * CultivationStage.values().length + getStage().ordinal();
    }

    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = Math.max(0f, xp);
    }

    public void addXp(float amount) {
        this.xp += amount;
    }

    public int getEvolutions() {
        return evolutions;
    }

    @Nullable
    public Ref<EntityStore> getBeastRef() {
        return beastRef;
    }

    /**
     * Clearing the ref also clears the mount flag, so a later body starts as a companion unless
     * setMountBody says otherwise.
     */
    public void setBeastRef(@Nullable Ref<EntityStore> beastRef) {
        this.beastRef = beastRef;
        if (beastRef == null) this.mountBody = false;
    }

    /** True while the beast's body (companion or mount) exists in the world. */
    public boolean isSummoned() {
        return hasBeast() && beastRef != null && beastRef.isValid();
    }

    public boolean isMountBody() {
        return mountBody;
    }

    public void setMountBody(boolean mountBody) {
        this.mountBody = mountBody;
    }

    /** Millis left until the art is ready, 0 when it is ready now. */
    public long getArtCooldownRemainingMillis(@Nonnull String artId, long nowMillis) {
        Long readyAt = artReadyAtMillis.get(artId);
        return readyAt == null ? 0L : Math.max(0L, readyAt - nowMillis);
    }

    public void setArtReadyAt(@Nonnull String artId, long readyAtMillis) {
        artReadyAtMillis.put(artId, readyAtMillis);
    }

    /** Stone Hide's extra cut to the owner's incoming damage, 0 once it has lapsed. */
    public float getStoneHidePercent(long nowMillis) {
        return nowMillis < stoneHideUntilMillis ? stoneHidePercent : 0f;
    }

    public void applyStoneHide(float percent, long untilMillis) {
        this.stoneHidePercent = percent;
        this.stoneHideUntilMillis = untilMillis;
    }

    /** Beast Soul Howl's boost to the owner's outgoing damage, 0 once it has lapsed. */
    public float getHowlPercent(long nowMillis) {
        return nowMillis < howlUntilMillis ? howlPercent : 0f;
    }

    public void applyHowl(float percent, long untilMillis) {
        this.howlPercent = percent;
        this.howlUntilMillis = untilMillis;
    }
}
