package plugin.siren.Compatibility.PlaceholderAPI;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import helpchat.placeholderapi.PlaceholderAPI;
import helpchat.placeholderapi.expansion.PlaceholderExpansion;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The only class that touches the optional PlaceholderAPI, so its classes are resolved only when
 * this class is used. Registers the {@value #IDENTIFIER} expansion, which answers:
 * <ul>
 *   <li>{@code %cultivation_realm%} and {@code %cultivation_stage%}: the player's realm and stage;</li>
 *   <li>{@code %cultivation_level%}: their global level, as the leaderboards count it;</li>
 *   <li>{@code %cultivation_qi%}: their Qi, in whole points;</li>
 *   <li>{@code %cultivation_sect%}: the name of their sect, empty without one;</li>
 *   <li>{@code %cultivation_title%}: their equipped title, empty without one.</li>
 * </ul>
 * A player who is not in a world yet, or has no cultivation, gets empty values.
 */
public final class PlaceholderCompat {

    private static final String IDENTIFIER = "cultivation";

    private PlaceholderCompat() {
    }

    /** Registers the expansion; false when PlaceholderAPI refused it (the identifier is taken). */
    public static boolean register() {
        return PlaceholderAPI.registerExpansion(new CultivationExpansion());
    }

    private static final class CultivationExpansion extends PlaceholderExpansion {

        @Override
        public String getIdentifier() {
            return IDENTIFIER;
        }

        @Override
        @Nullable
        public String onPlaceholderRequest(PlayerRef player, String params) {
            String placeholder = params == null ? "" : params.toLowerCase(Locale.ROOT);
            if (!placeholder.equals("realm") && !placeholder.equals("stage") && !placeholder.equals("level")
                    && !placeholder.equals("qi") && !placeholder.equals("sect") && !placeholder.equals("title")) {
                return null;
            }
            if (player == null) {
                return "";
            }
            if (placeholder.equals("sect")) {
                Sect sect = SectManager.getSectOf(player.getUuid());
                return sect == null ? "" : sect.getName();
            }
            Ref<EntityStore> ref = player.getReference();
            if (ref == null || !ref.isValid()) {
                return "";
            }
            Store<EntityStore> store = ref.getStore();
            if (placeholder.equals("title")) {
                CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
                CultivationTitle title = settings == null ? null : CultivationAPI.getTitle(settings.getTitleId());
                return title == null ? "" : title.getName().getAnsiMessage();
            }
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cultivation == null) {
                return "";
            }
            return switch (placeholder) {
                case "realm" -> translated(cultivation.getRealm().getTranslationKey());
                case "stage" -> translated(cultivation.getStage().getTranslationKey());
                case "level" -> String.valueOf(CultivationManager.getGlobalLevel(store, ref, cultivation));
                default -> String.valueOf((long) Math.floor(cultivation.getQi()));
            };
        }

        @Nonnull
        private static String translated(@Nonnull String key) {
            return Text.of(key).getAnsiMessage();
        }
    }
}
