package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.Config;

import java.util.List;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.ReclusiveConfig;

/**
 * The Reclusive Cultivator preset: a server-wide balance switch for cultivators who walk the path
 * alone. While it is enabled the land yields more Qi and enlightenment comes easier, but
 * tribulations strike harder and more often, and the Ascension prestige loop is open. The
 * multipliers are read where each mechanic runs; this class only answers for the live config.
 */
public final class ReclusiveManager {

    private ReclusiveManager() {
    }

    /** Registers the preset's admin config section. */
    public static void registerBuiltins() {
        registerAdminConfigSection();
    }

    /** Whether the preset is on; read live, so a toggle takes effect on the next use. */
    public static boolean isEnabled() {
        return Cultivation.getReclusiveConfig().get().isReclusiveEnabled();
    }

    /** Turns the preset on or off and writes the config file. */
    public static void setEnabled(boolean enabled) {
        Config<ReclusiveConfig> holder = Cultivation.getReclusiveConfig();
        holder.get().setReclusiveEnabled(enabled);
        holder.save();
    }

    /** Qi a meditator receives per point of vein Qi drained. */
    public static float getVeinDrainMultiplier() {
        return Cultivation.getReclusiveConfig().get().getVeinDrainMultiplier();
    }

    /** Multiplier on the per-second chance of comprehending a technique while meditating. */
    public static float getTechniqueEnlightenmentChanceMultiplier() {
        return Cultivation.getReclusiveConfig().get().getTechniqueEnlightenmentChanceMultiplier();
    }

    /** Multiplier on tribulation strike damage and on trial composure drains. */
    public static float getTribulationDamageMultiplier() {
        return Cultivation.getReclusiveConfig().get().getTribulationDamageMultiplier();
    }

    /** Divisor of the tribulation strike interval: above 1, strikes land more often. */
    public static float getTribulationIntervalMultiplier() {
        return Cultivation.getReclusiveConfig().get().getTribulationIntervalMultiplier();
    }

    /**
     * The {@code Cultivation:Reclusive} section of the admin config panel. Getters read the live
     * config on every call; the section saves through the config holder.
     */
    private static void registerAdminConfigSection() {
        Config<ReclusiveConfig> holder = Cultivation.getReclusiveConfig();
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
                "Cultivation:Reclusive",
                "server.customUI.cultivation.admin.section.reclusive",
                "server.customUI.cultivation.admin.section.reclusiveHint",
                100_000,
                holder::save,
                List.of(
                        CultivationAPI.newAdminBooleanField("Cultivation:ReclusiveEnabled",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveEnabled"),
                                () -> holder.get().isReclusiveEnabled(),
                                v -> holder.get().setReclusiveEnabled(v)),
                        CultivationAPI.newAdminConfigField("Cultivation:ReclusiveVeinDrainMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveVeinDrainMultiplier"),
                                () -> holder.get().getVeinDrainMultiplier(),
                                v -> holder.get().setVeinDrainMultiplier((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:ReclusiveEnlightenmentChanceMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveEnlightenmentChanceMultiplier"),
                                () -> holder.get().getTechniqueEnlightenmentChanceMultiplier(),
                                v -> holder.get().setTechniqueEnlightenmentChanceMultiplier((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:ReclusiveTribulationDamageMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveTribulationDamageMultiplier"),
                                () -> holder.get().getTribulationDamageMultiplier(),
                                v -> holder.get().setTribulationDamageMultiplier((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:ReclusiveTribulationIntervalMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveTribulationIntervalMultiplier"),
                                () -> holder.get().getTribulationIntervalMultiplier(),
                                v -> holder.get().setTribulationIntervalMultiplier((float) v)))));
    }
}
