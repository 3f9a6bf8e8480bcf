package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import plugin.siren.ECS.Dao.PersonalDao;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of Dao comprehension: a player deepening their comprehension of a personal Dao.
 * <p>
 * Listeners run in the order they registered; one that throws is logged and the rest still run.
 */
public final class DaoComprehensionEvents {

    private static final List<Consumer<PersonalDaoComprehensionEvent>> PERSONAL_DAO_COMPREHENSION = new CopyOnWriteArrayList<>();

    private DaoComprehensionEvents() {
    }

    /**
     * A player gained {@code amount} comprehension of the personal Dao {@code dao} and now holds
     * {@code total} of it.
     */
    public record PersonalDaoComprehensionEvent(@Nullable PlayerRef player, @Nonnull PersonalDao dao,
                                                float amount, float total) {
    }

    public static void onPersonalDaoComprehension(@Nonnull Consumer<PersonalDaoComprehensionEvent> listener) {
        PERSONAL_DAO_COMPREHENSION.add(listener);
    }

    public static void firePersonalDaoComprehension(@Nonnull PersonalDaoComprehensionEvent event) {
        dispatch(PERSONAL_DAO_COMPREHENSION, event);
    }
}
