package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;

/**
 * A player's cultivator profiles: separate characters, each holding its own stored progression
 * components, and which of them is live on the player. At most one throw-away test profile may
 * sit beside the real ones; it never counts against the profile cap and expires at a set time.
 *
 * <p>The live progression stays on the player's own components; the active profile's stored copy
 * is only refreshed when {@code ProfileManager} saves or switches.</p>
 */
public class CultivationProfilesComponent implements Component<EntityStore> {

    /** The profile list and the active index; an index with no profile loads as 0. */
    public static final BuilderCodec<CultivationProfilesComponent> CODEC = BuilderCodec.builder(
            CultivationProfilesComponent.class,
            CultivationProfilesComponent::new)
            .append(new KeyedCodec<>("Profiles", ArrayCodec.ofBuilderCodec(Profile.CODEC, Profile[]::new)),
                    (component, value) -> {
                        component.profiles.clear();
                        component.profiles.addAll(Arrays.asList(value));
                        component.clampActiveIndex();
                    },
                    component -> component.profiles.toArray(new Profile[0]))
            .add()
            .append(new KeyedCodec<>("ActiveIndex", Codec.INTEGER),
                    (component, value) -> {
                        // Clamped only once the profiles are known, whichever key decodes first.
                        component.activeIndex = value;
                        if (!component.profiles.isEmpty()) {
                            component.clampActiveIndex();
                        }
                    },
                    component -> component.activeIndex)
            .add()
            .build();

    public static ComponentType<EntityStore, CultivationProfilesComponent> getComponentType() {
        return Cultivation.get().getCultivationProfilesComponentType();
    }

    private final List<Profile> profiles = new ArrayList<>();
    private int activeIndex;

    public CultivationProfilesComponent() {
        this.activeIndex = 0;
    }

    /** Deep copy: each profile and its stored components are copied. */
    public CultivationProfilesComponent(@Nonnull CultivationProfilesComponent other) {
        for (Profile profile : other.profiles) {
            this.profiles.add(new Profile(profile));
        }
        this.activeIndex = other.activeIndex;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationProfilesComponent(this);
    }

    public int getProfileCount() {
        return profiles.size();
    }

    /** Profiles that are not the test profile. */
    public int getRealProfileCount() {
        int count = 0;
        for (Profile profile : profiles) {
            if (!profile.isTest()) count++;
        }
        return count;
    }

    /** The profile at {@code index}, or null when there is none. */
    @Nullable
    public Profile getProfile(int index) {
        return index >= 0 && index < profiles.size() ? profiles.get(index) : null;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    /** Makes {@code index} the active profile; an index with no profile is ignored. */
    public void setActiveIndex(int index) {
        if (index >= 0 && index < profiles.size()) {
            this.activeIndex = index;
        }
    }

    @Nullable
    public Profile getActiveProfile() {
        return getProfile(activeIndex);
    }

    /** Whether the player is currently inside the test profile. */
    public boolean isTestActive() {
        Profile active = getActiveProfile();
        return active != null && active.isTest();
    }

    /** Index of the test profile, or -1 when there is none. */
    public int getTestProfileIndex() {
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).isTest()) return i;
        }
        return -1;
    }

    /** Index of the first real profile, or -1 when there is none. */
    public int getFirstRealProfileIndex() {
        for (int i = 0; i < profiles.size(); i++) {
            if (!profiles.get(i).isTest()) return i;
        }
        return -1;
    }

    /**
     * Appends a profile and returns its index, or -1 when there is no room: a second test profile,
     * or a real profile beyond {@link CultivationAPI#getMaxProfiles}.
     */
    public int addProfile(@Nonnull Profile profile) {
        if (profile.isTest() ? getTestProfileIndex() >= 0
                : getRealProfileCount() >= CultivationAPI.getMaxProfiles()) {
            return -1;
        }
        profiles.add(profile);
        return profiles.size() - 1;
    }

    /**
     * Removes the profile at {@code index}. Refused (false) for an index with no profile, for the
     * active profile (its progression is the live one) and for the last real profile. The active
     * index follows its profile when an earlier one is removed.
     */
    public boolean removeProfile(int index) {
        Profile target = getProfile(index);
        if (target == null || index == activeIndex) {
            return false;
        }
        if (!target.isTest() && getRealProfileCount() <= 1) {
            return false;
        }
        profiles.remove(index);
        if (index < activeIndex) {
            activeIndex--;
        }
        return true;
    }

    private void clampActiveIndex() {
        if (activeIndex < 0 || activeIndex >= profiles.size()) {
            activeIndex = 0;
        }
    }

    /**
     * One cultivator: a name, its stored progression components (null for one never saved, which
     * is applied as a fresh component), the sect it belonged to when last active, and for the test
     * profile its expiry.
     */
    public static class Profile {

        public static final BuilderCodec<Profile> CODEC = BuilderCodec.builder(Profile.class, Profile::new)
                .append(new KeyedCodec<>("Name", Codec.STRING),
                        (profile, value) -> profile.name = value, profile -> profile.name)
                .add()
                .append(new KeyedCodec<>("Test", Codec.BOOLEAN),
                        (profile, value) -> profile.test = value, profile -> profile.test)
                .add()
                .append(new KeyedCodec<>("ExpiresAtMillis", Codec.LONG),
                        (profile, value) -> profile.expiresAtMillis = value, profile -> profile.expiresAtMillis)
                .add()
                .append(new KeyedCodec<>("CreatedAtMillis", Codec.LONG),
                        (profile, value) -> profile.createdAtMillis = value, profile -> profile.createdAtMillis)
                .add()
                .append(new KeyedCodec<>("SectNameAtLastActive", Codec.STRING),
                        (profile, value) -> profile.sectNameAtLastActive = value, profile -> profile.sectNameAtLastActive)
                .add()
                .append(new KeyedCodec<>("Cultivation", CultivationComponent.CODEC),
                        (profile, value) -> profile.cultivation = value, profile -> profile.cultivation)
                .add()
                .append(new KeyedCodec<>("Race", RaceComponent.CODEC),
                        (profile, value) -> profile.race = value, profile -> profile.race)
                .add()
                .append(new KeyedCodec<>("Dao", DaoComponent.CODEC),
                        (profile, value) -> profile.dao = value, profile -> profile.dao)
                .add()
                .append(new KeyedCodec<>("SkillTree", SkillTreeComponent.CODEC),
                        (profile, value) -> profile.skillTree = value, profile -> profile.skillTree)
                .add()
                .append(new KeyedCodec<>("Technique", TechniqueComponent.CODEC),
                        (profile, value) -> profile.technique = value, profile -> profile.technique)
                .add()
                .append(new KeyedCodec<>("PillEffects", PillEffectComponent.CODEC),
                        (profile, value) -> profile.pillEffects = value, profile -> profile.pillEffects)
                .add()
                .build();

        private String name;
        private boolean test;
        /** Wall-clock expiry of a test profile; 0 for a real one. */
        private long expiresAtMillis;
        /** 0 for a profile seeded from progress that predates profiles, which reads as long ago. */
        private long createdAtMillis;
        private String sectNameAtLastActive = "";
        private CultivationComponent cultivation;
        private RaceComponent race;
        private DaoComponent dao;
        private SkillTreeComponent skillTree;
        private TechniqueComponent technique;
        private PillEffectComponent pillEffects;

        /** For the codec. */
        private Profile() {
            this("");
        }

        /** A real profile with no stored progression yet. */
        public Profile(@Nonnull String name) {
            this(name, false, 0L);
        }

        public Profile(@Nonnull String name, boolean test, long expiresAtMillis) {
            this.name = name;
            this.test = test;
            this.expiresAtMillis = expiresAtMillis;
            this.createdAtMillis = 0L;
        }

        /** Deep copy, components included. */
        public Profile(@Nonnull Profile other) {
            this.name = other.name;
            this.test = other.test;
            this.expiresAtMillis = other.expiresAtMillis;
            this.createdAtMillis = other.createdAtMillis;
            this.sectNameAtLastActive = other.sectNameAtLastActive;
            this.cultivation = other.cultivation == null ? null : new CultivationComponent(other.cultivation);
            this.race = other.race == null ? null : new RaceComponent(other.race);
            this.dao = other.dao == null ? null : new DaoComponent(other.dao);
            this.skillTree = other.skillTree == null ? null : new SkillTreeComponent(other.skillTree);
            this.technique = other.technique == null ? null : new TechniqueComponent(other.technique);
            this.pillEffects = other.pillEffects == null ? null : new PillEffectComponent(other.pillEffects);
        }

        @Nonnull
        public String getName() {
            return name == null ? "" : name;
        }

        public void setName(@Nonnull String name) {
            this.name = name;
        }

        public boolean isTest() {
            return test;
        }

        public long getExpiresAtMillis() {
            return expiresAtMillis;
        }

        public void setExpiresAtMillis(long expiresAtMillis) {
            this.expiresAtMillis = expiresAtMillis;
        }

        /** Only a test profile expires, once {@code nowMillis} reaches its expiry. */
        public boolean isExpired(long nowMillis) {
            return test && nowMillis >= expiresAtMillis;
        }

        public long getCreatedAtMillis() {
            return createdAtMillis;
        }

        public void setCreatedAtMillis(long createdAtMillis) {
            this.createdAtMillis = createdAtMillis;
        }

        /** The sect the profile belonged to when it was last saved; empty for none. */
        @Nonnull
        public String getSectNameAtLastActive() {
            return sectNameAtLastActive == null ? "" : sectNameAtLastActive;
        }

        public void setSectNameAtLastActive(@Nullable String sectName) {
            this.sectNameAtLastActive = sectName == null ? "" : sectName;
        }

        @Nullable
        public CultivationComponent getCultivation() {
            return cultivation;
        }

        public void setCultivation(@Nullable CultivationComponent cultivation) {
            this.cultivation = cultivation;
        }

        @Nullable
        public RaceComponent getRace() {
            return race;
        }

        public void setRace(@Nullable RaceComponent race) {
            this.race = race;
        }

        @Nullable
        public DaoComponent getDao() {
            return dao;
        }

        public void setDao(@Nullable DaoComponent dao) {
            this.dao = dao;
        }

        @Nullable
        public SkillTreeComponent getSkillTree() {
            return skillTree;
        }

        public void setSkillTree(@Nullable SkillTreeComponent skillTree) {
            this.skillTree = skillTree;
        }

        @Nullable
        public TechniqueComponent getTechnique() {
            return technique;
        }

        public void setTechnique(@Nullable TechniqueComponent technique) {
            this.technique = technique;
        }

        @Nullable
        public PillEffectComponent getPillEffects() {
            return pillEffects;
        }

        public void setPillEffects(@Nullable PillEffectComponent pillEffects) {
            this.pillEffects = pillEffects;
        }
    }
}
