package plugin.siren.Events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Text;

/// Shows a player's equipped cultivation title in front of what they say in chat, through the
/// "server.cultivation.chat.titled" key, e.g. "[Nascent Soul] hello".
public class PlayerChatEventM {

    /**
     * A cancelled line, a sender without a live entity or settings, no equipped title, a title
     * that is no longer registered and a title hidden from the sender or not unlocked for them all
     * leave the line as it was.
     */
    public static void onPlayerChatEvent(PlayerChatEvent event) {
        if (event.isCancelled()) return;
        PlayerRef sender = event.getSender();
        if (sender == null) return;
        Ref<EntityStore> ref = sender.getReference();
        if (ref == null || !ref.isValid()) return;

        CultivationSettingsComponent settings = ref.getStore().getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) return;
        CultivationTitle title = CultivationAPI.getTitle(settings.getTitleId());
        // A store title stays equipped until the next join even when the store link is switched
        // off or the purchase lapses meanwhile; its visibility follows the switch and its unlock
        // the store's answer, so it is not shown.
        if (title == null || !title.isVisibleTo(sender) || !title.isUnlockedFor(ref.getStore(), ref, sender)) return;

        event.setContent(Text.of("server.cultivation.chat.titled")
                .param("title", title.getName())
                .param("message", event.getContent())
                .getAnsiMessage());
    }
}
