package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * 기법 사용을 막는 등록형 조건의 단일 레지스트리. 각 게이트는 id, 실패 문구 키, 상태 문구 키,
 * 조건으로 이루어진다.
 *
 * <ul>
 *   <li>{@code test}의 예외는 삼켜지고 게이트 통과로 처리된다(<b>fail-open</b>, 게이트별 한 번만 경고 로그).</li>
 *   <li>상태 문구 키를 지정하지 않으면 {@code server.cultivation.technique.status.gateRefused}를 쓴다.</li>
 * </ul>
 */
public final class TechniqueGate {

    /** id로 등록된 게이트. */
    private static final ConcurrentHashMap<String, TechniqueGate> REGISTRY = new ConcurrentHashMap<>();

    /** 예외 폴백(fail-open)의 한 번-로그 가드 — 게이트별, (재)등록·해제 시 초기화. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Fields are final, so a caller that holds a gate keeps its old condition after the id is
     * re-registered, while get returns the replacement.
     */
    private final String id;
    private final String failureKey;
    private final String statusKey;
    private final Condition condition;

    private TechniqueGate(@Nonnull String id, @Nonnull String failureKey,
                          @Nonnull String statusKey, @Nonnull Condition condition) {
        this.id = id;
        this.failureKey = failureKey;
        this.statusKey = statusKey;
        this.condition = condition;
    }

    /** 기본 상태 문구 키로 게이트를 등록한다. */
    @Nonnull
    public static TechniqueGate register(@Nonnull String id, @Nonnull String failureKey,
                                         @Nonnull Condition condition) {
        // A null status key selects the default refusal status key.
        return register(id, failureKey, null, condition);
    }

    /** {@link #register(String, String, Condition)}의 상태 문구 키 지정판. */
    @Nonnull
    public static TechniqueGate register(@Nonnull String id, @Nonnull String failureKey,
                                         @Nullable String statusKey, @Nonnull Condition condition) {
        TechniqueGate gate = new TechniqueGate(id, failureKey,
                statusKey != null ? statusKey : "server.cultivation.technique.status.gateRefused",
                condition);
        REGISTRY.put(id, gate); // 재등록은 기존 게이트를 덮어쓴다
        // Clearing the guard lets a newly registered gate log its first failure again.
        WARNED.remove(id);
        return gate;
    }

    public static void unregister(@Nonnull String id) {
        REGISTRY.remove(id);
        // Unregistering also clears the guard, so a later registration under the same id starts
        // unwarned.
        WARNED.remove(id);
    }

    /** id로 게이트를 찾는다. 등록되지 않았으면 {@code null}. */
    @Nullable
    public static TechniqueGate get(@Nonnull String id) {
        return REGISTRY.get(id);
    }

    public String getId() { return id; }

    /** 거절 문구 키. */
    public String getFailureKey() { return failureKey; }

    /** 상태 문구 키 — 명시하지 않으면 {@code server.cultivation.technique.status.gateRefused}. */
    public String getStatusKey() { return statusKey; }

    /**
     * 조건을 테스트한다. 예외는 통과로 처리(fail-open)하고, 게이트별 초회 예외만 경고 로그를 남긴다.
     *
     * @return 통과면 {@code true}, 거절이면 {@code false}
     */
    public boolean test(@Nonnull ComponentAccessor<EntityStore> accessor,
                        @Nonnull Ref<EntityStore> ref, @Nonnull Technique technique) {
        try {
            // Any Throwable, Errors included, counts as a pass rather than a refusal.
            return condition.test(accessor, ref, technique);
        } catch (Throwable t) {
            // Set.add returns true for only one caller, so concurrent failures of one gate still
            // log once.
            if (WARNED.add(id)) {
                Cultivation.LOGGER.atWarning().withCause(t)
                        .log("TechniqueGate '" + id + "' threw during test(); treating as passed "
                                + "(fail-open). Further failures of this gate will not be logged again.");
            }
            return true;
        }
    }

    /** 게이트 조건 — true = 통과, false = 거절. */
    public interface Condition {
        boolean test(@Nonnull ComponentAccessor<EntityStore> accessor,
                     @Nonnull Ref<EntityStore> ref, @Nonnull Technique technique);
    }
}
