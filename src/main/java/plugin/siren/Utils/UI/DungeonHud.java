package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.Dungeon.DungeonBossEncounter;
import plugin.siren.Utils.Dungeon.DungeonBossPhaseConfig;
import plugin.siren.Utils.Text;

/**
 * Passive dungeon boss health overlay. Players inside an active {@link DungeonBossEncounter} see the
 * boss HP bar plus their party's roster statuses even when not targeting the boss.
 */
public class DungeonHud extends CustomUIHud {
    public static final String KEY = "plugin.siren:dungeon_hud";
    private static final String DOCUMENT_PATH = "Hud/Cultivation/DungeonHud.ui";

    /**
     * One HUD per player UUID, reused on every refresh so addCustomHud always receives the same
     * instance. compute on a ConcurrentHashMap creates at most one HUD per UUID even when
     * refreshes overlap, and a fresh one when the player reconnected under a new PlayerRef.
     */
    private static final Map<UUID, DungeonHud> INSTANCES = new ConcurrentHashMap<>();

    public DungeonHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, KEY);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        Ref<EntityStore> ref = this.getPlayerRef().getReference();
        // The palette lookup needs a live entity reference. Without one, the document is built
        // with a null palette.
        CultivationPalette palette = ref == null ? null : CultivationAPI.getPalette(ref.getStore(), ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
    }

    /**
     * Refreshes the boss HP bar + every active party member's status for all online party members in
     * this world. Creates the HUDs on first call. Best-effort — partial party state just updates a
     * subset of rows.
     */
    public static void refreshAll(
        @Nonnull Store<EntityStore> store,
        @Nonnull DungeonBossEncounter encounter
    ) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        // Boss HP read — single value across viewers.
        Ref<EntityStore> bossRef = encounter.getBossRef();
        // The bar defaults to full when the boss ref is missing or invalid, has no health stat, or
        // has a max of zero.
        float bossHpFrac = 1.0F;
        if (bossRef != null && bossRef.isValid()) {
            EntityStatMap stats = store.getComponent(bossRef, EntityStatMap.getComponentType());
            EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
            if (health != null && health.getMax() > 0f) {
                // Clamped to [0, 1]. For example, 350/1400 gives 0.25, and an overheal of
                // 1500/1400 shows as 1.0.
                bossHpFrac = Math.max(0f, Math.min(1f, health.get() / health.getMax()));
            }
        }

        // Only party members in this store's world get the HUD. Members elsewhere are skipped and
        // keep whatever they last saw.
        UUID worldUuid = world.getWorldConfig().getUuid();
        for (UUID uuid : encounter.getPartyMemberUuids()) {
            PlayerRef memberRef = Universe.get().getPlayer(uuid);
            if (memberRef == null || !memberRef.isValid() || !worldUuid.equals(memberRef.getWorldUuid())) {
                continue;
            }
            Ref<EntityStore> pRef = memberRef.getReference();
            // The world check above keeps pRef in this store before its Player component is read
            // here.
            Player player = pRef == null ? null : store.getComponent(pRef, Player.getComponentType());
            if (player == null) {
                continue;
            }
            DungeonHud hud = getOrCreate(memberRef);
            player.getHudManager().addCustomHud(memberRef, hud);
            // Each member's refresh redraws the boss header and every party row, not just that
            // member's own row.
            hud.refresh(store, encounter, bossHpFrac);
        }
    }

    private void refresh(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull DungeonBossEncounter encounter, float bossHpFrac) {
        UICommandBuilder commands = new UICommandBuilder();
        // Boss header.
        commands.set("#DungeonHud #BossNameLabel.TextSpans", Text.of(encounter.getBossNameKey()));
        // The percent is rounded from the shared fraction, so 0.456 shows as 46.
        String phaseKey = phaseKey(encounter.getBossPhase());
        commands.set("#DungeonHud #BossPhaseLabel.TextSpans",
            Text.of(phaseKey).param("percent", Math.round(bossHpFrac * 100f)));
        commands.set("#DungeonHud #BossHealthBar.Value", bossHpFrac);

        // Party rows. Up to four fixed slots; members not present in this world get hidden.
        World world = store.getExternalData().getWorld();
        UUID worldUuid = world == null ? null : world.getWorldConfig().getUuid();
        // Rows stay tied to the position in getPartyMemberUuids. A hidden member still uses up a
        // slot, and only the first four members ever get a row.
        int slot = 1; // rows are 1-indexed in the .ui
        for (UUID uuid : encounter.getPartyMemberUuids()) {
            if (slot > 4) {
                break;
            }
            PlayerRef memberRef = Universe.get().getPlayer(uuid);
            String rowName = "#PartyRow" + slot;
            String prefix = "#DungeonHud " + rowName;
            // If the store has no world, worldUuid is null and every row is hidden.
            boolean shown = memberRef != null && memberRef.isValid() && worldUuid != null && worldUuid.equals(memberRef.getWorldUuid());
            commands.set(prefix + ".Visible", shown);
            if (shown) {
                float hpFrac = memberHealthFraction(store, memberRef);
                // The suffixes are appended directly to the row id, giving ids such as
                // #PartyRow2Name and #PartyRow2Bar.
                commands.set(prefix + "Name.TextSpans",
                    Text.of("server.cultivation.dungeon.hud.partyMember")
                        .param("player", memberRef.getUsername())
                        .param("percent", Math.round(hpFrac * 100f)));
                commands.set(prefix + "Bar.Value", hpFrac);
            }
            slot++;
        }

        this.update(false, commands);
    }

    @Nonnull
    private static String phaseKey(@Nonnull DungeonBossPhaseConfig phase) {
        // Any phase other than PHASE_2 or PHASE_3 shows the phase-one text.
        return switch (phase) {
            case PHASE_3 -> "server.cultivation.dungeon.hud.phase3";
            case PHASE_2 -> "server.cultivation.dungeon.hud.phase2";
            default -> "server.cultivation.dungeon.hud.phase1";
        };
    }

    /**
     * Missing health data reads as full, 1.0, rather than empty. Real values are clamped to [0,
     * 1], as for the boss.
     */
    private static float memberHealthFraction(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull PlayerRef ref) {
        Ref<EntityStore> entityRef = ref.getReference();
        if (entityRef == null || !entityRef.isValid()) {
            return 1f;
        }
        EntityStatMap stats = store.getComponent(entityRef, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        if (health == null || health.getMax() <= 0f) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, health.get() / health.getMax()));
    }

    @Nonnull
    private static DungeonHud getOrCreate(@Nonnull PlayerRef ref) {
        return INSTANCES.compute(ref.getUuid(), (id, hud) -> hud != null && hud.getPlayerRef() == ref ? hud : new DungeonHud(ref));
    }

    /** Removes the dungeon HUD from the player and forgets it. */
    public static void remove(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        INSTANCES.remove(playerRef.getUuid());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getHudManager().removeCustomHud(playerRef, KEY);
        }
    }
}
