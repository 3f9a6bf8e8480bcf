package plugin.siren;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/** Shared set-up for the progression tests: a joined player's components, realm and place. */
final class ProgressionSupport {

	private ProgressionSupport() {
	}

	/** Joins {@code name} and makes them the console's current player. */
	static String join(String name) {
		return Console.run("join " + name, "as " + name);
	}

	static PlayerRef player(String name) {
		return Universe.get().getPlayerByUsername(name);
	}

	static Ref<EntityStore> ref(String name) {
		return player(name).getReference();
	}

	static <T extends Component<EntityStore>> T get(String name, ComponentType<EntityStore, T> type) {
		Ref<EntityStore> ref = ref(name);
		return ref.getStore().getComponent(ref, type);
	}

	static CultivationComponent cultivation(String name) {
		return get(name, CultivationComponent.getComponentType());
	}

	static CultivationStateComponent state(String name) {
		return get(name, CultivationStateComponent.getComponentType());
	}

	static CultivationSettingsComponent settings(String name) {
		return get(name, CultivationSettingsComponent.getComponentType());
	}

	/** The page the player has open, or null. */
	static CustomUIPage page(String name) {
		return get(name, Player.getComponentType()).getPageManager().getCustomPage();
	}

	/** Clicks the nav bar button that leads to {@code nav} on the player's open page. */
	static String clickNav(String name, String nav) {
		return clickWhere(name, "#NavButtons", "Nav", nav);
	}

	/** Clicks the first {@code list[i]} element whose event sends {@code key=value}. */
	static String clickWhere(String name, String list, String key, String value) {
		for (int i = 0; i < 100; i++) {
			var binding = page(name).getView().findBinding(list + "[" + i + "]");
			if (binding != null && value.equals(binding.data().getValues().get(key))) {
				return Console.run("click " + list + "[" + i + "]");
			}
		}
		throw new AssertionError("nothing in " + list + " sends " + key + "=" + value);
	}

	static float health(String name) {
		return get(name, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).get();
	}

	/** The qi the player needs for their next rank. */
	static float required(String name) {
		Ref<EntityStore> ref = ref(name);
		return CultivationManager.getQiRequiredForNext(ref.getStore(), ref, cultivation(name));
	}

	/** The text a parameterless message key shows. */
	static String say(String key) {
		return Text.of(key).toPlainText();
	}

	/**
	 * Puts the player at a realm and stage with this much qi, with a steady foundation (enough qi
	 * meditated since the last rank) so a rushed ritual cannot deviate.
	 */
	static void setRealm(String name, CultivationRealm realm, CultivationStage stage, float qi) {
		CultivationComponent cultivation = cultivation(name);
		cultivation.setRealm(realm);
		cultivation.setStage(stage);
		cultivation.setQi(qi);
		cultivation.setMeditatedQiSinceRankUp(1.0e9f);
	}

	/** Moves the player to chunk column (chunkX, chunkZ), so their spirit veins are their own. */
	static void moveToChunk(String name, int chunkX, int chunkZ) {
		Console.tp(name, chunkX * 32 + 16.5, 64, chunkZ * 32 + 16.5);
	}
}
