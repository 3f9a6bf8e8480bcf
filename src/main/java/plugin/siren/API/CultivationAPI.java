package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritTemperament;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritVoice;

/**
 * The plugin's public API. It holds the registries the plugin fills in {@code setup()} and addons
 * may add to (palettes, menu pages, titles, modifier sources, meditation auras, codex categories
 * and entries, admin config sections, store benefits, identity sections, sect banners, update and
 * build checks, an optional progression provider), and read-only views of a cultivator's state.
 *
 * <p>Registries keep registration order; registering an existing key replaces the entry in place.
 * Lists handed out are snapshots.</p>
 */
public final class CultivationAPI {

    /** Stat ids for {@link #newBonus}; each is a percent. Addons may use ids of their own. */
    public static final class BonusStats {
        public static final String QI_GAIN_PERCENT = "qiGainPercent";
        public static final String RITUAL_SPEED_PERCENT = "ritualSpeedPercent";
        public static final String DAMAGE_PERCENT = "damagePercent";
        public static final String DAMAGE_REDUCTION_PERCENT = "damageReductionPercent";

        private BonusStats() {
        }
    }

    /** An update check: the manifest is polled and a newer version is announced with the download link. */
    public record UpdateCheck(@Nonnull String modId, @Nonnull String displayName, @Nonnull String version,
                              @Nonnull String manifestUrl, @Nonnull String downloadUrl) {
    }

    /** A build-integrity check: the installed file is compared against the published build manifest. */
    public record BuildCheck(@Nonnull String modId, @Nonnull String displayName, @Nonnull String version,
                             @Nullable Path file, @Nonnull String manifestUrl) {
    }

    /**
     * Levels at which an awakened weapon spirit gains a perk (damage, then protection, then
     * faster charging), matching the WeaponSpirit-Perk-L2..L4 settings.
     */
    private static final int[] WEAPON_SPIRIT_PERK_LEVELS = {2, 3, 4};

    /** Real profiles a player may keep unless an addon changes it; the test profile never counts. */
    private static final int DEFAULT_MAX_PROFILES = 3;

    private static final Map<String, CultivationPalette> PALETTES = new LinkedHashMap<>();
    private static final List<CultivationPaletteLock> PALETTE_LOCKS = new CopyOnWriteArrayList<>();
    private static final Map<String, CultivationMenuPage> MENU_PAGES = new LinkedHashMap<>();
    private static final Map<String, CultivationTitle> TITLES = new LinkedHashMap<>();
    private static final Map<String, CultivationMeditationAura> MEDITATION_AURAS = new LinkedHashMap<>();
    private static final Map<String, CodexCategory> CODEX_CATEGORIES = new LinkedHashMap<>();
    private static final Map<String, CodexEntry> CODEX_ENTRIES = new LinkedHashMap<>();
    private static final Map<String, AdminConfigSection> ADMIN_SECTIONS = new LinkedHashMap<>();
    private static final Map<String, StoreBenefit> STORE_BENEFITS = new LinkedHashMap<>();
    private static final Map<String, IdentitySection> IDENTITY_SECTIONS = new LinkedHashMap<>();
    private static final Map<String, SectBanner> SECT_BANNERS = new LinkedHashMap<>();
    private static final Map<String, UpdateCheck> UPDATE_CHECKS = new LinkedHashMap<>();
    private static final Map<String, BuildCheck> BUILD_CHECKS = new LinkedHashMap<>();

    private static volatile ProgressionProvider progressionProvider;
    private static volatile int maxProfiles = DEFAULT_MAX_PROFILES;

    /**
     * Static API only, never instantiated.
     */
    private CultivationAPI() {
    }

    // ------------------------------------------------------------------ palettes

    public static synchronized void registerPalette(@Nonnull CultivationPalette palette) {
        PALETTES.put(palette.getKey(), palette);
    }

    /** Players who wore the removed palette fall back to the default theme. */
    public static synchronized void unregisterPalette(@Nonnull String key) {
        PALETTES.remove(key);
    }

    @Nullable
    public static synchronized CultivationPalette getPalette(@Nullable String key) {
        return key == null ? null : PALETTES.get(key);
    }

    @Nonnull
    public static synchronized List<CultivationPalette> getPalettes() {
        return List.copyOf(PALETTES.values());
    }

    /**
     * The palette the entity's player sees: an active palette lock's palette first, then the
     * palette saved in their settings while they are still entitled to it. Null means the default
     * theme.
     */
    @Nullable
    public static CultivationPalette getPalette(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ref) {
        CultivationPaletteLock lock = resolveActivePaletteLock(accessor, ref);
        if (lock != null) {
            CultivationPalette locked = getPalette(lock.lockedPaletteKey(accessor, ref));
            if (locked != null) {
                return locked;
            }
        }
        CultivationSettingsComponent settings = accessor.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return null;
        }
        CultivationPalette worn = getPalette(settings.getPaletteId());
        if (worn == null) {
            return null;
        }
        // A palette the player is no longer entitled to (an expired store benefit, say) is not
        // shown, but stays saved in case the entitlement comes back.
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null || worn.isAvailableTo(playerRef) ? worn : null;
    }

    /** Adds a lock that may pin entities to a palette; locks are asked in registration order. */
    public static void registerPaletteLock(@Nonnull CultivationPaletteLock lock) {
        PALETTE_LOCKS.add(lock);
    }

    public static void unregisterPaletteLock(@Nonnull CultivationPaletteLock lock) {
        PALETTE_LOCKS.remove(lock);
    }

    /**
     * The first registered lock that currently pins the entity to a palette, or null. A lock that
     * throws is logged and skipped.
     */
    @Nullable
    public static CultivationPaletteLock resolveActivePaletteLock(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                                  @Nonnull Ref<EntityStore> ref) {
        for (CultivationPaletteLock lock : PALETTE_LOCKS) {
            try {
                if (lock.lockedPaletteKey(accessor, ref) != null) {
                    return lock;
                }
            } catch (Throwable throwable) {
                Cultivation.LOGGER.atWarning().withCause(throwable).log(
                        "A cultivation palette lock threw while resolving - ignoring it.");
            }
        }
        return null;
    }

    /**
     * The UI document to append for {@code defaultPath} under {@code palette}: the palette's own
     * copy when it serves that file, else the default path. A null palette is the default theme.
     */
    @Nonnull
    public static String document(@Nullable CultivationPalette palette, @Nonnull String defaultPath) {
        return palette == null ? defaultPath : palette.resolveDocument(defaultPath);
    }

    // ------------------------------------------------------------------ menu pages

    public static synchronized void registerMenuPage(@Nonnull CultivationMenuPage page) {
        MENU_PAGES.put(page.getKey(), page);
    }

    @Nullable
    public static synchronized CultivationMenuPage getMenuPage(@Nullable String key) {
        return key == null ? null : MENU_PAGES.get(key);
    }

    /** Every menu page by sort order; equal orders keep registration order. */
    @Nonnull
    public static synchronized List<CultivationMenuPage> getMenuPages() {
        List<CultivationMenuPage> pages = new ArrayList<>(MENU_PAGES.values());
        pages.sort(Comparator.comparingInt(CultivationMenuPage::getSortOrder));
        return List.copyOf(pages);
    }

    /** Opens {@code page} for the entity's player; entities without a Player get nothing. */
    public static void openMenuPage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull CustomUIPage page) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        player.getPageManager().openCustomPage(ref, store, page);
    }

    // ------------------------------------------------------------------ titles

    public static synchronized void registerTitle(@Nonnull CultivationTitle title) {
        TITLES.put(title.getKey(), title);
    }

    @Nullable
    public static synchronized CultivationTitle getTitle(@Nullable String key) {
        return key == null ? null : TITLES.get(key);
    }

    /** Every title in registration order, which keeps each feature's titles together. */
    @Nonnull
    public static synchronized List<CultivationTitle> getTitles() {
        return List.copyOf(TITLES.values());
    }

    // ------------------------------------------------------------------ modifiers and bonuses

    /** Registers (or replaces, by key) a modifier source; see {@link CultivationModifiers}. */
    public static void registerModifierSource(@Nonnull String key, @Nonnull CultivationModifierSource source) {
        CultivationModifiers.register(key, source);
    }

    public static void unregisterModifierSource(@Nonnull String key) {
        CultivationModifiers.unregister(key);
    }

    /**
     * A bonuses-view line.
     *
     * @param sourceKey translation key naming the source
     * @param stat      a {@link BonusStats} id
     * @param value     the magnitude in the stat's unit
     * @param positive  whether it helps (true) or hinders (false) the cultivator
     */
    @Nonnull
    public static CultivationBonus newBonus(@Nonnull String sourceKey, @Nonnull String stat, float value,
                                            boolean positive) {
        return new CultivationBonus(sourceKey, stat, value, positive);
    }

    // ------------------------------------------------------------------ meditation auras

    public static synchronized void registerMeditationAura(@Nonnull CultivationMeditationAura aura) {
        MEDITATION_AURAS.put(aura.getKey(), aura);
    }

    @Nullable
    public static synchronized CultivationMeditationAura getMeditationAura(@Nullable String key) {
        return key == null ? null : MEDITATION_AURAS.get(key);
    }

    @Nonnull
    public static synchronized List<CultivationMeditationAura> getMeditationAuras() {
        return List.copyOf(MEDITATION_AURAS.values());
    }

    /**
     * The aura the entity's player wears, or null for the default particles (nothing chosen, an
     * unregistered key, or an aura they may no longer use).
     */
    @Nullable
    public static CultivationMeditationAura getMeditationAura(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                              @Nonnull Ref<EntityStore> ref) {
        CultivationSettingsComponent settings = accessor.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return null;
        }
        CultivationMeditationAura aura = getMeditationAura(settings.getMeditationAuraId());
        if (aura == null) {
            return null;
        }
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null || aura.isAvailableTo(playerRef) ? aura : null;
    }

    /**
     * Saves the entity's aura choice; a null key goes back to the default. Refused (false) for an
     * unregistered key, an aura the player may not use, or an entity without settings.
     */
    public static boolean setMeditationAura(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                            @Nullable String key) {
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return false;
        }
        if (key == null) {
            settings.setMeditationAuraId(null);
            return true;
        }
        CultivationMeditationAura aura = getMeditationAura(key);
        if (aura == null) {
            return false;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !aura.isAvailableTo(playerRef)) {
            return false;
        }
        settings.setMeditationAuraId(aura.getKey());
        return true;
    }

    // ------------------------------------------------------------------ codex

    public static synchronized void registerCodexCategory(@Nonnull CodexCategory category) {
        CODEX_CATEGORIES.put(category.getId(), category);
    }

    public static synchronized void registerCodexEntry(@Nonnull CodexEntry entry) {
        CODEX_ENTRIES.put(entry.getId(), entry);
    }

    /** Categories by sort order. */
    @Nonnull
    public static synchronized List<CodexCategory> getCodexCategories() {
        List<CodexCategory> categories = new ArrayList<>(CODEX_CATEGORIES.values());
        categories.sort(Comparator.comparingInt(CodexCategory::getSortOrder));
        return List.copyOf(categories);
    }

    /** The entries of one category by sort order. */
    @Nonnull
    public static synchronized List<CodexEntry> getCodexEntries(@Nonnull String categoryId) {
        List<CodexEntry> entries = new ArrayList<>();
        for (CodexEntry entry : CODEX_ENTRIES.values()) {
            if (entry.getCategoryId().equals(categoryId)) {
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparingInt(CodexEntry::getSortOrder));
        return List.copyOf(entries);
    }

    @Nullable
    public static synchronized CodexEntry getCodexEntry(@Nullable String id) {
        return id == null ? null : CODEX_ENTRIES.get(id);
    }

    // ------------------------------------------------------------------ admin config editor

    public static synchronized void registerAdminConfigSection(@Nonnull AdminConfigSection section) {
        ADMIN_SECTIONS.put(section.getKey(), section);
    }

    /** Every registered section by sort order, visible or not. */
    @Nonnull
    public static synchronized List<AdminConfigSection> getAdminConfigSections() {
        List<AdminConfigSection> sections = new ArrayList<>(ADMIN_SECTIONS.values());
        sections.sort(Comparator.comparingInt(AdminConfigSection::getSortOrder));
        return List.copyOf(sections);
    }

    @Nullable
    public static synchronized AdminConfigSection getAdminConfigSection(@Nullable String key) {
        return key == null ? null : ADMIN_SECTIONS.get(key);
    }

    /**
     * A section over one config file.
     *
     * @param key       unique tab id
     * @param titleKey  translation key of the tab title
     * @param hintKey   translation key of the tab's explanation line
     * @param sortOrder lower is listed first
     * @param onSave    writes the edits back, e.g. {@code holder::save}
     * @param fields    the editable values, in display order
     */
    @Nonnull
    public static AdminConfigSection newAdminConfigSection(@Nonnull String key, @Nonnull String titleKey,
                                                           @Nonnull String hintKey, int sortOrder,
                                                           @Nonnull Runnable onSave,
                                                           @Nonnull List<AdminConfigField> fields) {
        List<AdminConfigField> copy = List.copyOf(fields);
        return new AdminConfigSection() {
            @Nonnull @Override public String getKey() { return key; }
            @Nonnull @Override public Message getLabel() { return Text.of(titleKey); }
            @Nonnull @Override public Message getHint() { return Text.of(hintKey); }
            @Nonnull @Override public List<AdminConfigField> getFields() { return copy; }
            @Override public int getSortOrder() { return sortOrder; }
            @Override public void save() { onSave.run(); }
        };
    }

    /** A decimal field. */
    @Nonnull
    public static AdminConfigField newAdminConfigField(@Nonnull String key, @Nonnull Message label,
                                                       @Nonnull DoubleSupplier getter,
                                                       @Nonnull DoubleConsumer setter) {
        return AdminConfigField.number(key, label, getter, setter);
    }

    /** A whole-number field; the setter receives the input truncated toward zero. */
    @Nonnull
    public static AdminConfigField newAdminIntField(@Nonnull String key, @Nonnull Message label,
                                                    @Nonnull DoubleSupplier getter,
                                                    @Nonnull DoubleConsumer setter) {
        return AdminConfigField.integer(key, label, getter, setter);
    }

    @Nonnull
    public static AdminConfigField newAdminBooleanField(@Nonnull String key, @Nonnull Message label,
                                                        @Nonnull BooleanSupplier getter,
                                                        @Nonnull Consumer<Boolean> setter) {
        return AdminConfigField.bool(key, label, getter, setter);
    }

    @Nonnull
    public static AdminConfigField newAdminTextField(@Nonnull String key, @Nonnull Message label,
                                                     @Nonnull Supplier<String> getter,
                                                     @Nonnull Consumer<String> setter) {
        return AdminConfigField.text(key, label, getter, setter);
    }

    // ------------------------------------------------------------------ store, update and build checks

    public static synchronized void registerStoreBenefit(@Nonnull StoreBenefit benefit) {
        STORE_BENEFITS.put(benefit.getId(), benefit);
    }

    @Nonnull
    public static synchronized List<StoreBenefit> getStoreBenefits() {
        return List.copyOf(STORE_BENEFITS.values());
    }

    @Nullable
    public static synchronized StoreBenefit getStoreBenefit(@Nullable String id) {
        return id == null ? null : STORE_BENEFITS.get(id);
    }

    /** Registers (or replaces, by mod id) an update check. */
    public static synchronized void registerUpdateCheck(@Nonnull String modId, @Nonnull String displayName,
                                                        @Nonnull String version, @Nonnull String manifestUrl,
                                                        @Nonnull String downloadUrl) {
        UPDATE_CHECKS.put(modId, new UpdateCheck(modId, displayName, version, manifestUrl, downloadUrl));
    }

    @Nonnull
    public static synchronized List<UpdateCheck> getUpdateChecks() {
        return List.copyOf(UPDATE_CHECKS.values());
    }

    /** Registers (or replaces, by mod id) a build-integrity check of the installed {@code file}. */
    public static synchronized void registerBuildCheck(@Nonnull String modId, @Nonnull String displayName,
                                                       @Nonnull String version, @Nullable Path file,
                                                       @Nonnull String manifestUrl) {
        BUILD_CHECKS.put(modId, new BuildCheck(modId, displayName, version, file, manifestUrl));
    }

    @Nonnull
    public static synchronized List<BuildCheck> getBuildChecks() {
        return List.copyOf(BUILD_CHECKS.values());
    }

    // ------------------------------------------------------------------ identity sections and banners

    public static synchronized void registerIdentitySection(@Nonnull IdentitySection section) {
        IDENTITY_SECTIONS.put(section.getId(), section);
    }

    public static synchronized void unregisterIdentitySection(@Nonnull String id) {
        IDENTITY_SECTIONS.remove(id);
    }

    @Nullable
    public static synchronized IdentitySection getIdentitySection(@Nullable String id) {
        return id == null ? null : IDENTITY_SECTIONS.get(id);
    }

    /** Sections by their sort order; equal orders keep registration order. */
    @Nonnull
    public static synchronized List<IdentitySection> getIdentitySections() {
        List<IdentitySection> sections = new ArrayList<>(IDENTITY_SECTIONS.values());
        sections.sort(Comparator.comparingInt(IdentitySection::getSortOrder));
        return List.copyOf(sections);
    }

    /** @return true when the banner id was new, false when it replaced an earlier banner */
    public static synchronized boolean registerSectBanner(@Nonnull SectBanner banner) {
        return SECT_BANNERS.put(banner.getId(), banner) == null;
    }

    @Nullable
    public static synchronized SectBanner getSectBanner(@Nullable String id) {
        return id == null ? null : SECT_BANNERS.get(id);
    }

    @Nonnull
    public static synchronized List<SectBanner> getSectBanners() {
        return List.copyOf(SECT_BANNERS.values());
    }

    // ------------------------------------------------------------------ progression

    /** The provider that owns progression, or null while the realm ladder does. */
    @Nullable
    public static ProgressionProvider getProgressionProvider() {
        return progressionProvider;
    }

    /** Hands progression to {@code provider}; null gives it back to the realm ladder. */
    public static void setProgressionProvider(@Nullable ProgressionProvider provider) {
        progressionProvider = provider;
    }

    /** How many real profiles a player may keep. */
    public static int getMaxProfiles() {
        return maxProfiles;
    }

    /** Values below 1 are stored as 1, since every player has at least one profile. */
    public static void setMaxProfiles(int max) {
        maxProfiles = Math.max(1, max);
    }

    // ------------------------------------------------------------------ cultivator views

    /** The entity's effective realm (a provider's equivalent realm while one is set), or null. */
    @Nullable
    public static CultivationRealm getRealm(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        return cultivation == null ? null : CultivationManager.getEffectiveRealm(accessor, ref, cultivation);
    }

    /** The side the entity's Dao leans to, or null when it has no cultivation or Dao. */
    @Nullable
    public static CultivationPath getPath(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        return dao == null || cultivation == null ? null : DaoManager.getPath(dao, cultivation);
    }

    @Nullable
    public static RaceComponent getRaceComponent(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                 @Nonnull Ref<EntityStore> ref) {
        return accessor.getComponent(ref, RaceComponent.getComponentType());
    }

    // ------------------------------------------------------------------ weapon spirits

    public static boolean isWeaponSpiritAwakened(@Nullable ItemStack stack) {
        return WeaponSpiritManager.isAwakened(stack);
    }

    public static int getWeaponSpiritLevel(@Nullable ItemStack stack) {
        return WeaponSpiritManager.getLevel(stack);
    }

    /** The spirit's name, "" while un-awakened or unnamed. */
    @Nonnull
    public static String getWeaponSpiritName(@Nullable ItemStack stack) {
        return WeaponSpiritManager.getSpiritName(stack);
    }

    @Nullable
    public static WeaponSpiritTemperament getWeaponSpiritTemperament(@Nullable ItemStack stack) {
        return WeaponSpiritManager.getTemperament(stack);
    }

    /** Live Devotion (decay applied), 0 while un-awakened. */
    public static float getWeaponSpiritDevotion(@Nullable ItemStack stack) {
        return WeaponSpiritManager.getDevotion(stack, Cultivation.getWeaponSpiritConfig().get());
    }

    public static float getWeaponSpiritDevotionMax() {
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        return config.getWeaponSpiritDevotionMax();
    }

    /** The level of the spirit's next perk, or 0 when every perk is unlocked or it is not awakened. */
    public static int getWeaponSpiritNextPerkLevel(@Nullable ItemStack stack) {
        if (!WeaponSpiritManager.isAwakened(stack)) {
            return 0;
        }
        int level = WeaponSpiritManager.getLevel(stack);
        for (int perkLevel : WEAPON_SPIRIT_PERK_LEVELS) {
            if (level < perkLevel) {
                return perkLevel;
            }
        }
        return 0;
    }

    /** The technique id bonded to the spirit, or null. */
    @Nullable
    public static String getWeaponSpiritBondedTechnique(@Nullable ItemStack stack) {
        return WeaponSpiritManager.getBondedTechniqueId(stack);
    }

    /** The lines weapon spirits recently spoke to the player, oldest first. */
    @Nonnull
    public static List<Message> getWeaponSpiritRecentVoiceLines(@Nonnull UUID playerUuid) {
        return WeaponSpiritVoice.getRecentLines(playerUuid);
    }
}
