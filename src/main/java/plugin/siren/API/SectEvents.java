package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import plugin.siren.Utils.Sect.Sect;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of sects: members joining and leaving, alliances and other relations between sects forming
 * and breaking, and the sect library compiling techniques that members redeem as manuals.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class SectEvents {

    private static final List<Consumer<SectAllianceFormedEvent>> SECT_ALLIANCE_FORMED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectAllianceBrokenEvent>> SECT_ALLIANCE_BROKEN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectRelationChangedEvent>> SECT_RELATION_CHANGED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSectLibraryCompileEvent>> PRE_SECT_LIBRARY_COMPILE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectLibraryCompileEvent>> SECT_LIBRARY_COMPILE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSectLibraryResearchStartEvent>> PRE_SECT_LIBRARY_RESEARCH_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectLibraryResearchStartEvent>> SECT_LIBRARY_RESEARCH_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSectLibraryRedeemEvent>> PRE_SECT_LIBRARY_REDEEM = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectLibraryRedeemEvent>> SECT_LIBRARY_REDEEM = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectMemberJoinEvent>> SECT_MEMBER_JOIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SectMemberLeaveEvent>> SECT_MEMBER_LEAVE = new CopyOnWriteArrayList<>();

    private SectEvents() {
    }

    /**
     * {@code actor} accepted the alliance that {@code proposer} offered {@code accepter}; the
     * alliance is already stored.
     */
    public record SectAllianceFormedEvent(@Nonnull UUID actor, @Nonnull Sect accepter, @Nonnull Sect proposer) {
    }

    /** {@code actor} broke the alliance of {@code breaker} with {@code ally}. */
    public record SectAllianceBrokenEvent(@Nonnull UUID actor, @Nonnull Sect breaker, @Nonnull Sect ally) {
    }

    /**
     * A relation of {@code kind} other than an alliance between {@code sect} and {@code other} was
     * formed ({@code formed}) or broken by {@code actor}.
     */
    public record SectRelationChangedEvent(@Nonnull UUID actor, @Nonnull Sect sect, @Nonnull Sect other,
                                           @Nonnull SectRelationKind kind, boolean formed) {
    }

    /**
     * The library of {@code sect} has gathered enough progress and is about to compile
     * {@code techniqueId}; a cancel leaves it to try again on the next settle.
     */
    public static final class PreSectLibraryCompileEvent extends CancellableEvent {
        private final Sect sect;
        private final String techniqueId;

        public PreSectLibraryCompileEvent(@Nonnull Sect sect, @Nonnull String techniqueId) {
            this.sect = sect;
            this.techniqueId = techniqueId;
        }

        @Nonnull
        public Sect sect() {
            return sect;
        }

        @Nonnull
        public String techniqueId() {
            return techniqueId;
        }
    }

    /**
     * The library of {@code sect} compiled {@code techniqueId}; members may now redeem its manual.
     */
    public record SectLibraryCompileEvent(@Nonnull Sect sect, @Nonnull String techniqueId) {
    }

    /**
     * {@code actor} is about to turn the library of {@code sect} from {@code oldTechniqueId} (empty
     * when there was none) to {@code newTechniqueId}; a listener may change the new subject.
     */
    public static final class PreSectLibraryResearchStartEvent extends CancellableEvent {
        private final UUID actor;
        private final Sect sect;
        private final String oldTechniqueId;
        private String newTechniqueId;

        public PreSectLibraryResearchStartEvent(@Nonnull UUID actor, @Nonnull Sect sect,
                                                @Nonnull String oldTechniqueId,
                                                @Nonnull String newTechniqueId) {
            this.actor = actor;
            this.sect = sect;
            this.oldTechniqueId = oldTechniqueId;
            this.newTechniqueId = newTechniqueId;
        }

        @Nonnull
        public UUID actor() {
            return actor;
        }

        @Nonnull
        public Sect sect() {
            return sect;
        }

        @Nonnull
        public String oldTechniqueId() {
            return oldTechniqueId;
        }

        @Nonnull
        public String newTechniqueId() {
            return newTechniqueId;
        }

        public void setNewTechniqueId(@Nonnull String newTechniqueId) {
            this.newTechniqueId = newTechniqueId;
        }
    }

    /** {@code actor} set the library of {@code sect} researching {@code techniqueId}. */
    public record SectLibraryResearchStartEvent(@Nonnull UUID actor, @Nonnull Sect sect,
                                                @Nonnull String techniqueId) {
    }

    /**
     * {@code member} is about to redeem the compiled {@code techniqueId} from the library of
     * {@code sect} as the manual {@code manualItemId}; a listener may swap the manual.
     */
    public static final class PreSectLibraryRedeemEvent extends CancellableEvent {
        private final UUID member;
        private final Sect sect;
        private final String techniqueId;
        private String manualItemId;

        public PreSectLibraryRedeemEvent(@Nonnull UUID member, @Nonnull Sect sect,
                                         @Nonnull String techniqueId, @Nonnull String manualItemId) {
            this.member = member;
            this.sect = sect;
            this.techniqueId = techniqueId;
            this.manualItemId = manualItemId;
        }

        @Nonnull
        public UUID member() {
            return member;
        }

        @Nonnull
        public Sect sect() {
            return sect;
        }

        @Nonnull
        public String techniqueId() {
            return techniqueId;
        }

        @Nonnull
        public String manualItemId() {
            return manualItemId;
        }

        public void setManualItemId(@Nonnull String manualItemId) {
            this.manualItemId = manualItemId;
        }
    }

    /**
     * {@code member} redeemed {@code techniqueId} and received the manual {@code manualItemId}.
     */
    public record SectLibraryRedeemEvent(@Nonnull UUID member, @Nonnull Sect sect,
                                         @Nonnull String techniqueId, @Nonnull String manualItemId) {
    }

    /**
     * {@code member} has joined {@code sect} (founding it counts); the roster already holds them.
     */
    public record SectMemberJoinEvent(@Nonnull UUID member, @Nonnull Sect sect) {
    }

    /** Why a member left a sect. */
    public enum SectLeaveReason {
        /** The member left of their own accord. */
        LEFT,
        /** A leader or elder expelled the member. */
        KICKED,
        /** The sect itself was disbanded. */
        DISBANDED
    }

    /** {@code member} is no longer in {@code sect}; the roster no longer holds them. */
    public record SectMemberLeaveEvent(@Nonnull UUID member, @Nonnull Sect sect, @Nonnull SectLeaveReason reason) {
    }

    public static void onSectAllianceFormed(@Nonnull Consumer<SectAllianceFormedEvent> listener) {
        SECT_ALLIANCE_FORMED.add(listener);
    }

    public static void fireSectAllianceFormed(@Nonnull SectAllianceFormedEvent event) {
        dispatch(SECT_ALLIANCE_FORMED, event);
    }

    public static void onSectAllianceBroken(@Nonnull Consumer<SectAllianceBrokenEvent> listener) {
        SECT_ALLIANCE_BROKEN.add(listener);
    }

    public static void fireSectAllianceBroken(@Nonnull SectAllianceBrokenEvent event) {
        dispatch(SECT_ALLIANCE_BROKEN, event);
    }

    public static void onSectRelationChanged(@Nonnull Consumer<SectRelationChangedEvent> listener) {
        SECT_RELATION_CHANGED.add(listener);
    }

    public static void fireSectRelationChanged(@Nonnull SectRelationChangedEvent event) {
        dispatch(SECT_RELATION_CHANGED, event);
    }

    public static void onPreSectLibraryCompile(@Nonnull Consumer<PreSectLibraryCompileEvent> listener) {
        PRE_SECT_LIBRARY_COMPILE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSectLibraryCompile(@Nonnull PreSectLibraryCompileEvent event) {
        dispatch(PRE_SECT_LIBRARY_COMPILE, event);
        return !event.isCancelled();
    }

    public static void onSectLibraryCompile(@Nonnull Consumer<SectLibraryCompileEvent> listener) {
        SECT_LIBRARY_COMPILE.add(listener);
    }

    public static void fireSectLibraryCompile(@Nonnull SectLibraryCompileEvent event) {
        dispatch(SECT_LIBRARY_COMPILE, event);
    }

    public static void onPreSectLibraryResearchStart(@Nonnull Consumer<PreSectLibraryResearchStartEvent> listener) {
        PRE_SECT_LIBRARY_RESEARCH_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSectLibraryResearchStart(@Nonnull PreSectLibraryResearchStartEvent event) {
        dispatch(PRE_SECT_LIBRARY_RESEARCH_START, event);
        return !event.isCancelled();
    }

    public static void onSectLibraryResearchStart(@Nonnull Consumer<SectLibraryResearchStartEvent> listener) {
        SECT_LIBRARY_RESEARCH_START.add(listener);
    }

    public static void fireSectLibraryResearchStart(@Nonnull SectLibraryResearchStartEvent event) {
        dispatch(SECT_LIBRARY_RESEARCH_START, event);
    }

    public static void onPreSectLibraryRedeem(@Nonnull Consumer<PreSectLibraryRedeemEvent> listener) {
        PRE_SECT_LIBRARY_REDEEM.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSectLibraryRedeem(@Nonnull PreSectLibraryRedeemEvent event) {
        dispatch(PRE_SECT_LIBRARY_REDEEM, event);
        return !event.isCancelled();
    }

    public static void onSectLibraryRedeem(@Nonnull Consumer<SectLibraryRedeemEvent> listener) {
        SECT_LIBRARY_REDEEM.add(listener);
    }

    public static void fireSectLibraryRedeem(@Nonnull SectLibraryRedeemEvent event) {
        dispatch(SECT_LIBRARY_REDEEM, event);
    }

    public static void onSectMemberJoin(@Nonnull Consumer<SectMemberJoinEvent> listener) {
        SECT_MEMBER_JOIN.add(listener);
    }

    public static void fireSectMemberJoin(@Nonnull SectMemberJoinEvent event) {
        dispatch(SECT_MEMBER_JOIN, event);
    }

    public static void onSectMemberLeave(@Nonnull Consumer<SectMemberLeaveEvent> listener) {
        SECT_MEMBER_LEAVE.add(listener);
    }

    public static void fireSectMemberLeave(@Nonnull SectMemberLeaveEvent event) {
        dispatch(SECT_MEMBER_LEAVE, event);
    }
}
