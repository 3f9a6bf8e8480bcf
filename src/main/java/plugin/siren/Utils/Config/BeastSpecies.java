package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * One entry of the tameable roster in BeastConfig, decoded through CODEC. The chainable mutators
 * (withArts, evolvesTo, mountable, flying) change this instance in place and return it, so the
 * shipped defaults can be written as one expression per species.
 */
public class BeastSpecies {

    /**
     * Kind and Element are stored as their constant names, and Arts as one comma-separated string
     * of art ids. An unknown Kind reads back as GUARDIAN and an unknown Element as null.
     */
    public static final BuilderCodec<BeastSpecies> CODEC = BuilderCodec.builder(BeastSpecies.class, BeastSpecies::new)
        .append(new KeyedCodec<>("RoleId", Codec.STRING), (s, v) -> s.RoleId = v, s -> s.RoleId).add()
        .append(new KeyedCodec<>("SummonRoleId", Codec.STRING), (s, v) -> s.SummonRoleId = v, s -> s.SummonRoleId).add()
        .append(new KeyedCodec<>("Kind", Codec.STRING), (s, v) -> s.Kind = v, s -> s.Kind).add()
        .append(new KeyedCodec<>("Element", Codec.STRING), (s, v) -> s.Element = v, s -> s.Element).add()
        .append(new KeyedCodec<>("TameChance", Codec.FLOAT), (s, v) -> s.TameChance = v, s -> s.TameChance).add()
        .append(new KeyedCodec<>("MinRealm", Codec.INTEGER), (s, v) -> s.MinRealm = v, s -> s.MinRealm).add()
        .append(new KeyedCodec<>("Power", Codec.FLOAT), (s, v) -> s.Power = v, s -> s.Power).add()
        .append(new KeyedCodec<>("EggWeight", Codec.FLOAT), (s, v) -> s.EggWeight = v, s -> s.EggWeight).add()
        .append(new KeyedCodec<>("Arts", Codec.STRING), (s, v) -> s.Arts = v, s -> s.Arts).add()
        .append(new KeyedCodec<>("EvolvesTo", Codec.STRING), (s, v) -> s.EvolvesTo = v, s -> s.EvolvesTo).add()
        .append(new KeyedCodec<>("Evolve-Realm", Codec.INTEGER), (s, v) -> s.EvolveRealm = v, s -> s.EvolveRealm).add()
        .append(new KeyedCodec<>("Mountable", Codec.BOOLEAN), (s, v) -> s.Mountable = v, s -> s.Mountable).add()
        .append(new KeyedCodec<>("MountRealm", Codec.INTEGER), (s, v) -> s.MountRealm = v, s -> s.MountRealm).add()
        .append(new KeyedCodec<>("MountRoleId", Codec.STRING), (s, v) -> s.MountRoleId = v, s -> s.MountRoleId).add()
        .append(new KeyedCodec<>("Flying", Codec.BOOLEAN), (s, v) -> s.Flying = v, s -> s.Flying).add()
        .append(new KeyedCodec<>("FlySpeedHorizontal", Codec.FLOAT), (s, v) -> s.FlySpeedHorizontal = v, s -> s.FlySpeedHorizontal).add()
        .append(new KeyedCodec<>("FlySpeedVertical", Codec.FLOAT), (s, v) -> s.FlySpeedVertical = v, s -> s.FlySpeedVertical).add()
        .build();

    /** Prefix of the default rideable role, completed with the RoleId. */
    private static final String MOUNT_ROLE_PREFIX = "Cultivation_Mount_";

    private String  RoleId              = "";
    /**
     * Blank means the wild role itself is spawned when the beast is summoned.
     */
    private String  SummonRoleId        = "";
    private String  Kind                = BeastKind.GUARDIAN.name();
    private String  Element             = "";
    private float   TameChance          = 0.0f;
    /**
     * A realm ordinal, 0 being Body Refinement; it gates taming, hatching and den claims.
     */
    private int     MinRealm            = 0;
    private float   Power               = 1.0f;
    private float   EggWeight           = 0.0f;
    private String  Arts                = "";
    /**
     * Blank means the species is the end of its chain. Evolve-Realm is a realm ordinal the beast
     * must have reached.
     */
    private String  EvolvesTo           = "";
    private int     EvolveRealm         = 0;
    private boolean Mountable           = false;
    private int     MountRealm          = 0;
    /**
     * Blank means Cultivation_Mount_ followed by the RoleId.
     */
    private String  MountRoleId         = "";
    private boolean Flying              = false;
    private float   FlySpeedHorizontal  = 0.0f;
    private float   FlySpeedVertical    = 0.0f;

    public BeastSpecies() {
    }

    public BeastSpecies(String roleId, String summonRoleId, BeastKind kind, DaoElement element,
                        float tameChance, int minRealm, float power, float eggWeight) {
        this.RoleId = roleId;
        this.SummonRoleId = summonRoleId;
        this.Kind = kind.name();
        this.Element = element.name();
        this.TameChance = tameChance;
        this.MinRealm = minRealm;
        this.Power = power;
        this.EggWeight = eggWeight;
    }

    /** Replaces the art list with the given ids, in order. */
    public BeastSpecies withArts(String... artIds) {
        this.Arts = String.join(",", artIds);
        return this;
    }

    public BeastSpecies evolvesTo(String roleId, int evolveRealm) {
        this.EvolvesTo = roleId;
        this.EvolveRealm = evolveRealm;
        return this;
    }

    public BeastSpecies mountable(int mountRealm) {
        this.Mountable = true;
        this.MountRealm = mountRealm;
        return this;
    }

    /**
     * Marks the species as a flying mount. Flight is only granted while it is also mountable.
     */
    public BeastSpecies flying(float horizontalSpeed, float verticalSpeed) {
        this.Flying = true;
        this.FlySpeedHorizontal = horizontalSpeed;
        this.FlySpeedVertical = verticalSpeed;
        return this;
    }

    public String getRoleId() { return RoleId; }

    /** The role spawned on summon: SummonRoleId, or the RoleId when that is blank. */
    public String getSummonRoleId() {
        return SummonRoleId == null || SummonRoleId.isBlank() ? RoleId : SummonRoleId;
    }

    @Nonnull
    public BeastKind getKind() {
        BeastKind kind = BeastKind.fromName(Kind);
        return kind == null ? BeastKind.GUARDIAN : kind;
    }

    @Nullable
    public DaoElement getElement() { return DaoElement.fromName(Element); }

    public float getTameChance() { return TameChance; }
    public int getMinRealm() { return MinRealm; }
    public float getPower() { return Power; }
    public float getEggWeight() { return EggWeight; }

    /** The art ids in listed order, trimmed and lower-cased; blanks between commas are dropped. */
    @Nonnull
    public List<String> getArts() {
        List<String> ids = new ArrayList<>();
        if (Arts == null) return ids;
        for (String part : Arts.split(",")) {
            String id = part.trim().toLowerCase(Locale.ROOT);
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    /** The species this one evolves into, or null at the end of its chain. */
    @Nullable
    public String getEvolvesTo() {
        return EvolvesTo == null || EvolvesTo.isBlank() ? null : EvolvesTo;
    }

    public int getEvolveRealm() { return EvolveRealm; }
    public boolean isMountable() { return Mountable; }
    public int getMountRealm() { return MountRealm; }

    public String getMountRoleId() {
        return MountRoleId == null || MountRoleId.isBlank() ? MOUNT_ROLE_PREFIX + RoleId : MountRoleId;
    }

    public boolean isFlying() { return Flying; }
    public float getFlySpeedHorizontal() { return FlySpeedHorizontal; }
    public float getFlySpeedVertical() { return FlySpeedVertical; }

    /** Key of the species' display name, e.g. server.cultivation.beast.species.wolf_black.name. */
    public String getTranslationKey() {
        return "server.cultivation.beast.species." + RoleId.toLowerCase(Locale.ROOT) + ".name";
    }
}
