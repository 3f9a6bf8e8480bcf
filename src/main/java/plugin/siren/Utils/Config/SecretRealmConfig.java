/*
 * Holds the secret-realm tunables that CODEC reads from and writes back to the config file: a
 * master switch and two tick rates, the overworld schedule, Realm Fragments, what an open realm
 * does for those inside, Immortal Courts and Ascension rewards. Each group pairs its numbers with
 * a description string that is written into the file for the server owner. After loading,
 * ifConfigUpdate compares the name, the version and those strings with the built-in values and
 * reports whether it replaced any of them. The getters hand back stored values with no clamping,
 * and the setters change only the in-memory object.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tunables for secret realms: the scheduled realms and Immortal Courts that open on the overworld,
 * the Realm Fragments that open one by hand, what a realm does for those inside it, and the
 * Ascension rewards tied to them. Read and written through CODEC; only the name, version and the
 * description strings are ever forced back to defaults.
 */
public class SecretRealmConfig {
    /**
     * Each key string is the name stored on disk, so renaming one stops the codec from reading a
     * value saved under the old name. The " " entry always writes a single space.
     */
    public static final BuilderCodec<SecretRealmConfig> CODEC = BuilderCodec.<SecretRealmConfig>builder(
                    SecretRealmConfig.class, SecretRealmConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName
            ).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion
            ).add()
            .append(new KeyedCodec<String>(" ",Codec.STRING),
                    (config,value)->config.Space = value,
                    config -> " "
            ).add()

            .append(new KeyedCodec<Boolean>("Realm-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.RealmEnabled = value,
                    config -> config.RealmEnabled
            ).add()

            .append(new KeyedCodec<String>("Description-Secret-Realms",Codec.STRING),
                    (config, value)-> config.RealmDesc = value,
                    config -> config.RealmDesc
            ).add()

            .append(new KeyedCodec<Float>("Realm-Presence-Tick-Interval-Seconds",Codec.FLOAT),
                    (config, value)-> config.RealmPresenceTickIntervalSeconds = value,
                    config -> config.RealmPresenceTickIntervalSeconds
            ).add()

            .append(new KeyedCodec<Float>("Realm-Schedule-Tick-Interval-Seconds",Codec.FLOAT),
                    (config, value)-> config.RealmScheduleTickIntervalSeconds = value,
                    config -> config.RealmScheduleTickIntervalSeconds
            ).add()

            .append(new KeyedCodec<Boolean>("Schedule-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.ScheduleEnabled = value,
                    config -> config.ScheduleEnabled
            ).add()

            .append(new KeyedCodec<Float>("Schedule-Interval-Min-Minutes",Codec.FLOAT),
                    (config, value)-> config.ScheduleIntervalMinMinutes = value,
                    config -> config.ScheduleIntervalMinMinutes
            ).add()

            .append(new KeyedCodec<Float>("Schedule-Interval-Max-Minutes",Codec.FLOAT),
                    (config, value)-> config.ScheduleIntervalMaxMinutes = value,
                    config -> config.ScheduleIntervalMaxMinutes
            ).add()

            .append(new KeyedCodec<Integer>("Schedule-Anchor-Min-Radius-Chunks",Codec.INTEGER),
                    (config, value)-> config.ScheduleAnchorMinRadiusChunks = value,
                    config -> config.ScheduleAnchorMinRadiusChunks
            ).add()

            .append(new KeyedCodec<Integer>("Schedule-Anchor-Max-Radius-Chunks",Codec.INTEGER),
                    (config, value)-> config.ScheduleAnchorMaxRadiusChunks = value,
                    config -> config.ScheduleAnchorMaxRadiusChunks
            ).add()

            .append(new KeyedCodec<Integer>("Max-Concurrent-Per-World",Codec.INTEGER),
                    (config, value)-> config.MaxConcurrentPerWorld = value,
                    config -> config.MaxConcurrentPerWorld
            ).add()

            .append(new KeyedCodec<String>("Description-Secret-Realm-Schedule",Codec.STRING),
                    (config, value)-> config.ScheduleDesc = value,
                    config -> config.ScheduleDesc
            ).add()

            .append(new KeyedCodec<Boolean>("Fragment-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.FragmentEnabled = value,
                    config -> config.FragmentEnabled
            ).add()

            .append(new KeyedCodec<String>("Fragment-Item-Id",Codec.STRING),
                    (config, value)-> config.FragmentItemId = value,
                    config -> config.FragmentItemId
            ).add()

            .append(new KeyedCodec<Boolean>("Fragment-Restricted-To-Opener-Sect",Codec.BOOLEAN),
                    (config, value)-> config.FragmentRestrictedToOpenerSect = value,
                    config -> config.FragmentRestrictedToOpenerSect
            ).add()

            .append(new KeyedCodec<Float>("Fragment-Kill-Drop-Chance",Codec.FLOAT),
                    (config, value)-> config.FragmentKillDropChance = value,
                    config -> config.FragmentKillDropChance
            ).add()

            .append(new KeyedCodec<String>("Description-Secret-Realm-Fragments",Codec.STRING),
                    (config, value)-> config.FragmentDesc = value,
                    config -> config.FragmentDesc
            ).add()

            .append(new KeyedCodec<Integer>("Radius-Chunks",Codec.INTEGER),
                    (config, value)-> config.RadiusChunks = value,
                    config -> config.RadiusChunks
            ).add()

            .append(new KeyedCodec<Float>("Duration-Minutes",Codec.FLOAT),
                    (config, value)-> config.DurationMinutes = value,
                    config -> config.DurationMinutes
            ).add()

            .append(new KeyedCodec<Float>("Warning-Seconds",Codec.FLOAT),
                    (config, value)-> config.WarningSeconds = value,
                    config -> config.WarningSeconds
            ).add()

            .append(new KeyedCodec<Float>("Grace-Seconds",Codec.FLOAT),
                    (config, value)-> config.GraceSeconds = value,
                    config -> config.GraceSeconds
            ).add()

            .append(new KeyedCodec<Integer>("Min-Entry-Realm",Codec.INTEGER),
                    (config, value)-> config.MinEntryRealm = value,
                    config -> config.MinEntryRealm
            ).add()

            .append(new KeyedCodec<Float>("Qi-Multiplier",Codec.FLOAT),
                    (config, value)-> config.QiMultiplier = value,
                    config -> config.QiMultiplier
            ).add()

            .append(new KeyedCodec<Integer>("Beast-Count-Min",Codec.INTEGER),
                    (config, value)-> config.BeastCountMin = value,
                    config -> config.BeastCountMin
            ).add()

            .append(new KeyedCodec<Integer>("Beast-Count-Max",Codec.INTEGER),
                    (config, value)-> config.BeastCountMax = value,
                    config -> config.BeastCountMax
            ).add()

            .append(new KeyedCodec<Integer>("Beast-Min-Species-Realm",Codec.INTEGER),
                    (config, value)-> config.BeastMinSpeciesRealm = value,
                    config -> config.BeastMinSpeciesRealm
            ).add()

            .append(new KeyedCodec<Float>("Manual-Bonus-Drop-Chance",Codec.FLOAT),
                    (config, value)-> config.ManualBonusDropChance = value,
                    config -> config.ManualBonusDropChance
            ).add()

            .append(new KeyedCodec<Boolean>("Announce-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.AnnounceEnabled = value,
                    config -> config.AnnounceEnabled
            ).add()

            .append(new KeyedCodec<String>("Atmosphere-Weather-Id",Codec.STRING),
                    (config, value)-> config.AtmosphereWeatherId = value,
                    config -> config.AtmosphereWeatherId
            ).add()

            .append(new KeyedCodec<Float>("Atmosphere-Transition-Seconds",Codec.FLOAT),
                    (config, value)-> config.AtmosphereTransitionSeconds = value,
                    config -> config.AtmosphereTransitionSeconds
            ).add()

            .append(new KeyedCodec<String>("Description-Secret-Realm-Presence",Codec.STRING),
                    (config, value)-> config.PresenceDesc = value,
                    config -> config.PresenceDesc
            ).add()

            .append(new KeyedCodec<Boolean>("Court-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.CourtEnabled = value,
                    config -> config.CourtEnabled
            ).add()

            .append(new KeyedCodec<Float>("Court-Schedule-Interval-Min-Minutes",Codec.FLOAT),
                    (config, value)-> config.CourtScheduleIntervalMinMinutes = value,
                    config -> config.CourtScheduleIntervalMinMinutes
            ).add()

            .append(new KeyedCodec<Float>("Court-Schedule-Interval-Max-Minutes",Codec.FLOAT),
                    (config, value)-> config.CourtScheduleIntervalMaxMinutes = value,
                    config -> config.CourtScheduleIntervalMaxMinutes
            ).add()

            .append(new KeyedCodec<Integer>("Court-Max-Concurrent-Per-World",Codec.INTEGER),
                    (config, value)-> config.CourtMaxConcurrentPerWorld = value,
                    config -> config.CourtMaxConcurrentPerWorld
            ).add()

            .append(new KeyedCodec<Float>("Court-Duration-Minutes",Codec.FLOAT),
                    (config, value)-> config.CourtDurationMinutes = value,
                    config -> config.CourtDurationMinutes
            ).add()

            .append(new KeyedCodec<Float>("Court-Qi-Multiplier",Codec.FLOAT),
                    (config, value)-> config.CourtQiMultiplier = value,
                    config -> config.CourtQiMultiplier
            ).add()

            .append(new KeyedCodec<Integer>("Court-Beast-Min-Species-Realm",Codec.INTEGER),
                    (config, value)-> config.CourtBeastMinSpeciesRealm = value,
                    config -> config.CourtBeastMinSpeciesRealm
            ).add()

            .append(new KeyedCodec<Float>("Court-Manual-Bonus-Drop-Chance",Codec.FLOAT),
                    (config, value)-> config.CourtManualBonusDropChance = value,
                    config -> config.CourtManualBonusDropChance
            ).add()

            .append(new KeyedCodec<Float>("Court-Transcendent-Manual-Bonus-Drop-Chance",Codec.FLOAT),
                    (config, value)-> config.CourtTranscendentManualBonusDropChance = value,
                    config -> config.CourtTranscendentManualBonusDropChance
            ).add()

            .append(new KeyedCodec<Float>("Court-Transcendent-Fragment-Drop-Chance",Codec.FLOAT),
                    (config, value)-> config.CourtTranscendentFragmentDropChance = value,
                    config -> config.CourtTranscendentFragmentDropChance
            ).add()

            .append(new KeyedCodec<Float>("Court-Transcendent-Qi-Bonus-Percent",Codec.FLOAT),
                    (config, value)-> config.CourtTranscendentQiBonusPercent = value,
                    config -> config.CourtTranscendentQiBonusPercent
            ).add()

            .append(new KeyedCodec<String>("Description-Immortal-Court",Codec.STRING),
                    (config, value)-> config.CourtDesc = value,
                    config -> config.CourtDesc
            ).add()

            .append(new KeyedCodec<Boolean>("Ascension-Reward-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.AscensionRewardEnabled = value,
                    config -> config.AscensionRewardEnabled
            ).add()

            .append(new KeyedCodec<Integer>("Ascension-Reward-Fragment-Count",Codec.INTEGER),
                    (config, value)-> config.AscensionRewardFragmentCount = value,
                    config -> config.AscensionRewardFragmentCount
            ).add()

            .append(new KeyedCodec<Float>("Ascension-Reward-Manual-Bonus-Percent",Codec.FLOAT),
                    (config, value)-> config.AscensionRewardManualBonusPercent = value,
                    config -> config.AscensionRewardManualBonusPercent
            ).add()

            .append(new KeyedCodec<String>("Description-Ascension-Rewards",Codec.STRING),
                    (config, value)-> config.AscensionRewardDesc = value,
                    config -> config.AscensionRewardDesc
            ).add()

            .build();

    /**
     * The *Default fields are the reference values ifConfigUpdate restores.
     */
    private String ConfigNameDefault = "Secret Realm Config";
    /**
     * Going through this. lets the code compile even if ConfigNameDefault were moved below this
     * line, but ConfigName would then start out null. Each *Default string therefore has to stay
     * above the field it seeds.
     */
    private String ConfigName = this.ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * Starts at 1. ifConfigUpdate lifts a loaded value below 1 back to this default and keeps
     * anything higher.
     */
    private int ConfigVersion = this.ConfigVersionDefault;

    private boolean RealmEnabled = true;
    /**
     * Text for Description-Secret-Realms. ifConfigUpdate puts it back whenever the loaded text
     * differs by more than letter case, and the same holds for each *DescDefault below.
     */
    private String RealmDescDefault = "A secret realm is a patch of the world - Radius-Chunks chunks around its centre, counted as a square - where heaven and earth briefly open. While it is open, cultivators of at least Min-Entry-Realm meditate there at Qi-Multiplier times the usual rate, every kill inside it may yield a bonus manual (Manual-Bonus-Drop-Chance), and Beast-Count-Min to Beast-Count-Max spirit beasts of at least Beast-Min-Species-Realm roam it. The land itself is sealed: nobody may break or place blocks inside an open realm, though doors and chests still work and its creatures may be hunted. A realm stays open for Duration-Minutes, then collapses and everything it spawned fades with it. /cultivation realms lists every stirring and open realm, and they show on the world map.";
    private String RealmDesc = this.RealmDescDefault;
    /**
     * Seconds between presence checks, 1 by default, against 10 for the schedule tick on the next
     * line. Neither field has a setter.
     */
    private float RealmPresenceTickIntervalSeconds = 1.0F;
    private float RealmScheduleTickIntervalSeconds = 10.0F;

    private boolean ScheduleEnabled = true;
    /**
     * Per the schedule description, the wait before each roll is drawn afresh between these
     * bounds, which means somewhere from 45 to 90 minutes by default.
     */
    private float ScheduleIntervalMinMinutes = 45.0F;
    private float ScheduleIntervalMaxMinutes = 90.0F;
    /**
     * The ring around a random player, measured in chunks, where a scheduled centre may land: 6 to
     * 16 chunks out by default, per the schedule description.
     */
    private int ScheduleAnchorMinRadiusChunks = 6;
    private int ScheduleAnchorMaxRadiusChunks = 16;
    /**
     * Per the fragment description, a fragment-opened realm also has to fit under this per-world
     * cap, so it limits both ways of opening a realm.
     */
    private int MaxConcurrentPerWorld = 2;
    private String ScheduleDescDefault = "With Schedule-Enabled, each world rolls a new realm every Schedule-Interval-Min-Minutes to Schedule-Interval-Max-Minutes (drawn afresh each time), as long as it holds fewer than Max-Concurrent-Per-World realms and somebody is there to find it: the centre is placed Schedule-Anchor-Min-Radius-Chunks to Schedule-Anchor-Max-Radius-Chunks chunks from a random player in that world, never where it would overlap another realm, a sect's land, a cave abode or a land claim. A scheduled realm first stirs for Warning-Seconds - announced (Announce-Enabled) and marked on the map, but not yet open - so travellers have time to reach it; the same Warning-Seconds later warn everyone inside before it collapses.";
    private String ScheduleDesc = this.ScheduleDescDefault;

    private boolean FragmentEnabled = true;
    private String FragmentItemId = "Cultivation_SecretRealmFragment";
    /**
     * Off by default, so a fragment-opened realm is open to anyone who meets Min-Entry-Realm and
     * is not limited to the opener's sect.
     */
    private boolean FragmentRestrictedToOpenerSect = false;
    /**
     * On the 0-1 scale the fragment description uses, 0.01 means about one kill in a hundred
     * yields a fragment.
     */
    private float FragmentKillDropChance = 0.01F;
    private String FragmentDescDefault = "A Realm Fragment (Fragment-Item-Id) opens a secret realm right where it is used - at once, with no stirring - as long as the spot lies outside every other realm, the world has room under Max-Concurrent-Per-World and the ground is not a sect's, an abode's or a land claim. Every creature a player slays has a Fragment-Kill-Drop-Chance (0-1) of yielding one, and Ascension hands out a few more. With Fragment-Restricted-To-Opener-Sect on, a fragment-opened realm only welcomes its opener and the opener's sect: anyone else is treated as too weak for it. Fragment-Enabled off stops both the drops and the opening.";
    private String FragmentDesc = this.FragmentDescDefault;

    /**
     * Applies to every ordinary realm; per the realm description it is counted as a square around
     * the centre, 2 chunks by default.
     */
    private int RadiusChunks = 2;
    /**
     * An ordinary realm stays open for 20 minutes, against 30 minutes for a court.
     */
    private float DurationMinutes = 20.0F;
    /**
     * Used twice per the schedule description: 60 seconds of stirring before a scheduled realm
     * opens, and the same 60 seconds of warning before it collapses. A fragment-opened realm skips
     * the stirring.
     */
    private float WarningSeconds = 60.0F;
    /**
     * How long someone below the entry realm, or an outsider to a sect-restricted realm, may
     * linger inside before being cast back, per the presence description.
     */
    private float GraceSeconds = 10.0F;
    /**
     * A realm index, 2 by default, where 0 stands for Mortal per the presence description.
     */
    private int MinEntryRealm = 2;
    /**
     * Doubles meditation Qi inside an ordinary realm by default; a court uses CourtQiMultiplier in
     * its place.
     */
    private float QiMultiplier = 2.0F;
    /**
     * By default each ordinary realm is roamed by 4 to 8 beasts. Both bounds are returned as
     * stored, so nothing in this class keeps min at or below max.
     */
    private int BeastCountMin = 4;
    private int BeastCountMax = 8;
    private int BeastMinSpeciesRealm = 1;
    /**
     * Per kill inside an ordinary realm. Per the Ascension description, anyone who has ascended
     * finds bonus manuals 50 percent more often, so 0.05 would rise to 0.075 before that
     * description's cap.
     */
    private float ManualBonusDropChance = 0.05F;
    /**
     * Per the schedule description, this decides whether a scheduled realm's stirring is
     * announced.
     */
    private boolean AnnounceEnabled = true;
    /**
     * Per the presence description, a blank value leaves the sky unchanged. No setter exists for
     * it.
     */
    private String AtmosphereWeatherId = "Cultivation_SecretRealm";
    private float AtmosphereTransitionSeconds = 3.0F;
    private String PresenceDescDefault = "Stepping into an open realm tells the cultivator where they are and how long it will last, and feeds their Way of Space once per realm. Inside, the sky turns to Atmosphere-Weather-Id over Atmosphere-Transition-Seconds, and returns when they step out (blank leaves the sky alone). A cultivator below Min-Entry-Realm (0 = Mortal) - or, in a sect-restricted fragment realm, an outsider - is pressed by the realm's will: they gain nothing there and, after Grace-Seconds, are cast back to where they last stood outside.";
    private String PresenceDesc = this.PresenceDescDefault;

    private boolean CourtEnabled = true;
    /**
     * A court roll comes every 180 to 360 minutes by default, that is three to six hours, four
     * times as long as the ordinary 45 to 90.
     */
    private float CourtScheduleIntervalMinMinutes = 180.0F;
    private float CourtScheduleIntervalMaxMinutes = 360.0F;
    /**
     * One court per world at a time by default.
     */
    private int CourtMaxConcurrentPerWorld = 1;
    private float CourtDurationMinutes = 30.0F;
    /**
     * 3.5 against the ordinary 2.0. Per the court description, a Transcendent cultivator's Qi
     * there gains a further CourtTranscendentQiBonusPercent, which is 25 percent by default.
     */
    private float CourtQiMultiplier = 3.5F;
    private int CourtBeastMinSpeciesRealm = 4;
    private float CourtManualBonusDropChance = 0.12F;
    /**
     * Takes the place of CourtManualBonusDropChance for a Transcendent cultivator, so by default
     * the chance per kill is 0.25 instead of 0.12.
     */
    private float CourtTranscendentManualBonusDropChance = 0.25F;
    /**
     * Per the court description, this is an extra per-kill fragment roll that only Transcendent
     * cultivators get inside a court.
     */
    private float CourtTranscendentFragmentDropChance = 0.05F;
    private float CourtTranscendentQiBonusPercent = 25.0F;
    private String CourtDescDefault = "An Immortal Court is the rarer, richer kind of realm. With Court-Enabled, each world rolls one every Court-Schedule-Interval-Min-Minutes to Court-Schedule-Interval-Max-Minutes, up to Court-Max-Concurrent-Per-World at once, on the same ring and with the same stirring as an ordinary realm. It stays open for Court-Duration-Minutes, multiplies meditation Qi by Court-Qi-Multiplier, is roamed by beasts of at least Court-Beast-Min-Species-Realm, and drops bonus manuals at Court-Manual-Bonus-Drop-Chance. A Transcendent cultivator fares better still: Court-Transcendent-Manual-Bonus-Drop-Chance replaces the manual chance, each kill rolls an extra Court-Transcendent-Fragment-Drop-Chance for a fragment, and their Qi there gains another Court-Transcendent-Qi-Bonus-Percent %.";
    private String CourtDesc = this.CourtDescDefault;

    private boolean AscensionRewardEnabled = true;
    /**
     * Number of fragments handed out on each completed Ascension, 3 by default.
     */
    private int AscensionRewardFragmentCount = 3;
    /**
     * A percentage, so 50 makes bonus manuals turn up half again as often for anyone who has
     * ascended at least once.
     */
    private float AscensionRewardManualBonusPercent = 50.0F;
    private String AscensionRewardDescDefault = "With Ascension-Reward-Enabled, every completed Ascension hands the cultivator Ascension-Reward-Fragment-Count Realm Fragments, and anyone who has ascended at least once finds bonus manuals in realms Ascension-Reward-Manual-Bonus-Percent % more often (capped at a certain drop).";
    private String AscensionRewardDesc = this.AscensionRewardDescDefault;

    /**
     * Holds whatever was read for the " " key but is never written back.
     */
    private String Space = " ";

    /**
     * CODEC creates each instance through this constructor before it applies the decoded keys, so
     * the field initializers above are the starting values.
     */
    public SecretRealmConfig() {
    }

    /**
     * Returns true when at least one field was reset to its default. Only the name, a version
     * below 1 and the description strings are reset; every tunable keeps what was loaded.
     */
    public boolean ifConfigUpdate(){
        // Each branch that replaces a value sets this flag, so the result is true as soon as any
        // single check fires.
        boolean configUpdated=false;

        // The comparison ignores case, so a loaded name of "secret realm config" is kept as
        // written and does not count as an update.
        if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
            configUpdated=true;
            this.ConfigName= this.ConfigNameDefault;
        }
        // The version is compared against the literal 1. A stored 0 becomes 1 and counts as an
        // update, while a stored 2 stays 2 and does not.
        if(1 > this.ConfigVersion){
            configUpdated=true;
            this.ConfigVersion= this.ConfigVersionDefault;
        }
        // An owner's edit to any description, beyond a change of letter case, is overwritten by
        // the built-in text and marks the config as updated.
        if(!this.RealmDesc.equalsIgnoreCase(this.RealmDescDefault)){
            configUpdated = true;
            this.RealmDesc = this.RealmDescDefault;
        }
        if(!this.ScheduleDesc.equalsIgnoreCase(this.ScheduleDescDefault)){
            configUpdated = true;
            this.ScheduleDesc = this.ScheduleDescDefault;
        }
        if(!this.FragmentDesc.equalsIgnoreCase(this.FragmentDescDefault)){
            configUpdated = true;
            this.FragmentDesc = this.FragmentDescDefault;
        }
        if(!this.PresenceDesc.equalsIgnoreCase(this.PresenceDescDefault)){
            configUpdated = true;
            this.PresenceDesc = this.PresenceDescDefault;
        }
        if(!this.CourtDesc.equalsIgnoreCase(this.CourtDescDefault)){
            configUpdated = true;
            this.CourtDesc = this.CourtDescDefault;
        }
        if(!this.AscensionRewardDesc.equalsIgnoreCase(this.AscensionRewardDescDefault)){
            configUpdated = true;
            this.AscensionRewardDesc = this.AscensionRewardDescDefault;
        }

        // True only if this object now differs from what was loaded.
        return configUpdated;
    }

    public boolean isRealmEnabled() { return this.RealmEnabled; }
    public void setRealmEnabled(boolean value) { this.RealmEnabled = value; }

    /**
     * The two tick intervals have no setters, so apart from CODEC decoding nothing in this class
     * changes them.
     */
    public float getRealmPresenceTickIntervalSeconds() { return this.RealmPresenceTickIntervalSeconds; }

    public float getRealmScheduleTickIntervalSeconds() { return this.RealmScheduleTickIntervalSeconds; }

    public boolean isScheduleEnabled() { return this.ScheduleEnabled; }
    public void setScheduleEnabled(boolean value) { this.ScheduleEnabled = value; }

    /**
     * Each schedule bound is returned on its own, with no clamp and no check against the other.
     */
    public float getScheduleIntervalMinMinutes() { return this.ScheduleIntervalMinMinutes; }
    public void setScheduleIntervalMinMinutes(float value) { this.ScheduleIntervalMinMinutes = value; }

    public float getScheduleIntervalMaxMinutes() { return this.ScheduleIntervalMaxMinutes; }
    public void setScheduleIntervalMaxMinutes(float value) { this.ScheduleIntervalMaxMinutes = value; }

    public int getScheduleAnchorMinRadiusChunks() { return this.ScheduleAnchorMinRadiusChunks; }
    public void setScheduleAnchorMinRadiusChunks(int value) { this.ScheduleAnchorMinRadiusChunks = value; }

    public int getScheduleAnchorMaxRadiusChunks() { return this.ScheduleAnchorMaxRadiusChunks; }
    public void setScheduleAnchorMaxRadiusChunks(int value) { this.ScheduleAnchorMaxRadiusChunks = value; }

    public int getMaxConcurrentPerWorld() { return this.MaxConcurrentPerWorld; }
    public void setMaxConcurrentPerWorld(int value) { this.MaxConcurrentPerWorld = value; }

    public boolean isFragmentEnabled() { return this.FragmentEnabled; }
    public void setFragmentEnabled(boolean value) { this.FragmentEnabled = value; }

    /**
     * There is no setter, so only CODEC decoding can change the fragment item id.
     */
    public String getFragmentItemId() { return this.FragmentItemId; }

    public boolean isFragmentRestrictedToOpenerSect() { return this.FragmentRestrictedToOpenerSect; }
    public void setFragmentRestrictedToOpenerSect(boolean value) { this.FragmentRestrictedToOpenerSect = value; }

    /**
     * Returned raw rather than clamped to the 0-1 range the fragment description gives.
     */
    public float getFragmentKillDropChance() { return this.FragmentKillDropChance; }
    public void setFragmentKillDropChance(float value) { this.FragmentKillDropChance = value; }

    /**
     * Returned as stored, so a zero or negative radius reaches the caller unchanged.
     */
    public int getRadiusChunks() { return this.RadiusChunks; }
    public void setRadiusChunks(int value) { this.RadiusChunks = value; }

    public float getDurationMinutes() { return this.DurationMinutes; }
    public void setDurationMinutes(float value) { this.DurationMinutes = value; }

    public float getWarningSeconds() { return this.WarningSeconds; }
    public void setWarningSeconds(float value) { this.WarningSeconds = value; }

    public float getGraceSeconds() { return this.GraceSeconds; }
    public void setGraceSeconds(float value) { this.GraceSeconds = value; }

    public int getMinEntryRealm() { return this.MinEntryRealm; }
    public void setMinEntryRealm(int value) { this.MinEntryRealm = value; }

    public float getQiMultiplier() { return this.QiMultiplier; }
    public void setQiMultiplier(float value) { this.QiMultiplier = value; }

    /**
     * The beast bounds are returned without any check between them, so a min above the max reaches
     * the caller as stored.
     */
    public int getBeastCountMin() { return this.BeastCountMin; }
    public void setBeastCountMin(int value) { this.BeastCountMin = value; }

    public int getBeastCountMax() { return this.BeastCountMax; }
    public void setBeastCountMax(int value) { this.BeastCountMax = value; }

    public int getBeastMinSpeciesRealm() { return this.BeastMinSpeciesRealm; }
    public void setBeastMinSpeciesRealm(int value) { this.BeastMinSpeciesRealm = value; }

    public float getManualBonusDropChance() { return this.ManualBonusDropChance; }
    public void setManualBonusDropChance(float value) { this.ManualBonusDropChance = value; }

    public boolean isAnnounceEnabled() { return this.AnnounceEnabled; }
    public void setAnnounceEnabled(boolean value) { this.AnnounceEnabled = value; }

    /**
     * Like the item id, this has no setter and changes only through CODEC.
     */
    public String getAtmosphereWeatherId() { return this.AtmosphereWeatherId; }

    public float getAtmosphereTransitionSeconds() { return this.AtmosphereTransitionSeconds; }
    public void setAtmosphereTransitionSeconds(float value) { this.AtmosphereTransitionSeconds = value; }

    public boolean isCourtEnabled() { return this.CourtEnabled; }
    public void setCourtEnabled(boolean value) { this.CourtEnabled = value; }

    /**
     * The court interval bounds are returned as stored, the same as the ordinary schedule bounds.
     */
    public float getCourtScheduleIntervalMinMinutes() { return this.CourtScheduleIntervalMinMinutes; }
    public void setCourtScheduleIntervalMinMinutes(float value) { this.CourtScheduleIntervalMinMinutes = value; }

    public float getCourtScheduleIntervalMaxMinutes() { return this.CourtScheduleIntervalMaxMinutes; }
    public void setCourtScheduleIntervalMaxMinutes(float value) { this.CourtScheduleIntervalMaxMinutes = value; }

    public int getCourtMaxConcurrentPerWorld() { return this.CourtMaxConcurrentPerWorld; }
    public void setCourtMaxConcurrentPerWorld(int value) { this.CourtMaxConcurrentPerWorld = value; }

    public float getCourtDurationMinutes() { return this.CourtDurationMinutes; }
    public void setCourtDurationMinutes(float value) { this.CourtDurationMinutes = value; }

    public float getCourtQiMultiplier() { return this.CourtQiMultiplier; }
    public void setCourtQiMultiplier(float value) { this.CourtQiMultiplier = value; }

    public int getCourtBeastMinSpeciesRealm() { return this.CourtBeastMinSpeciesRealm; }
    public void setCourtBeastMinSpeciesRealm(int value) { this.CourtBeastMinSpeciesRealm = value; }

    public float getCourtManualBonusDropChance() { return this.CourtManualBonusDropChance; }
    public void setCourtManualBonusDropChance(float value) { this.CourtManualBonusDropChance = value; }

    public float getCourtTranscendentManualBonusDropChance() { return this.CourtTranscendentManualBonusDropChance; }
    public void setCourtTranscendentManualBonusDropChance(float value) { this.CourtTranscendentManualBonusDropChance = value; }

    public float getCourtTranscendentFragmentDropChance() { return this.CourtTranscendentFragmentDropChance; }
    public void setCourtTranscendentFragmentDropChance(float value) { this.CourtTranscendentFragmentDropChance = value; }

    public float getCourtTranscendentQiBonusPercent() { return this.CourtTranscendentQiBonusPercent; }
    public void setCourtTranscendentQiBonusPercent(float value) { this.CourtTranscendentQiBonusPercent = value; }

    public boolean isAscensionRewardEnabled() { return this.AscensionRewardEnabled; }
    public void setAscensionRewardEnabled(boolean value) { this.AscensionRewardEnabled = value; }

    /**
     * No floor is applied here, so a negative count reaches the caller unchanged.
     */
    public int getAscensionRewardFragmentCount() { return this.AscensionRewardFragmentCount; }
    public void setAscensionRewardFragmentCount(int value) { this.AscensionRewardFragmentCount = value; }

    public float getAscensionRewardManualBonusPercent() { return this.AscensionRewardManualBonusPercent; }
    public void setAscensionRewardManualBonusPercent(float value) { this.AscensionRewardManualBonusPercent = value; }
}
