/*
 * Lets a master give a bonded disciple a technique. On the caller's thread it checks, in order,
 * the feature switch, that the disciple is online, that the technique id resolves, the manager's
 * bond gate and that the caller knows the technique. It then resolves the disciple's store and
 * world. The remaining checks and the grant run as a task on that world's executor. Only a
 * successful grant marks the pair as taught and refreshes the master's cached syllabus.
 */
package plugin.siren.Commands.Cultivation.MasterDisciple;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * {@code /md teach <disciple> <technique>} – master grants a free lesson.
 *
 * <p>Requires the invoker to already know the named technique (so a master cannot
 * grant what they lack) and the technique to pass the disciple eligibility gate
 * ({@link TechniqueUnlockManager#isEligible}). The bond and teach gate is checked
 * via {@link MasterDiscipleManager#canTeach}. The technique is added to the
 * disciple via {@link TechniqueUnlockManager#grant}.
 */
public class MasterDiscipleTeachCmd extends AbstractPlayerCommand {

    /**
     * Resolved as an online player reference; the bond itself is checked later by canTeach.
     */
    private final RequiredArg<PlayerRef> discipleArg =
        withRequiredArg("disciple",
            "server.commands.cultivation.masterDisciple.arg.disciple.desc",
            ArgTypes.PLAYER_REF);

    /**
     * Free text, resolved through Technique.fromId, so any string is accepted here and an unknown
     * id is rejected below.
     */
    private final RequiredArg<String> techniqueArg =
        withRequiredArg("technique",
            "server.commands.cultivation.masterDisciple.arg.technique.desc",
            ArgTypes.STRING);

    public MasterDiscipleTeachCmd() {
        super("teach", "server.commands.cultivation.masterDisciple.teach.desc");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!MasterDiscipleManager.isEnabled()) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.DISABLED);
            return;
        }

        PlayerRef disciple = discipleArg.get(commandContext);
        if (disciple == null || !disciple.isValid()) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.TARGET_OFFLINE);
            return;
        }

        String techniqueId = techniqueArg.get(commandContext);
        // A null result means no technique matches the given id.
        Technique technique = Technique.fromId(techniqueId);
        if (technique == null) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            return;
        }

        // The bond gate runs before the caller's own knowledge check. A caller who is not bonded
        // gets the bond error even if they also lack the technique.
        MasterDiscipleManager.Result gate = MasterDiscipleManager.canTeach(
            playerRef.getUuid(), disciple.getUuid());
        if (gate != MasterDiscipleManager.Result.SUCCESS) {
            MasterDiscipleMessages.sendError(playerRef, gate);
            return;
        }

        // Checked against the caller's own store, so a master can only pass on a technique they
        // already hold.
        if (!TechniqueUnlockManager.knowsById(store, ref, technique.getId())) {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.masterDoesNotKnow")
                .param("technique", technique.toNameMessage()));
            return;
        }

        // Capture the master's syllabus on the caller's thread, then grant on the
        // disciple's world thread — disciple may be in a different world.
        String masterSyllabus = MasterDiscipleManager.captureSyllabus(store, ref);
        // The disciple's entity reference can be missing or stale even when the player reference
        // is valid, so both cases are reported as offline.
        Ref<EntityStore> discipleRef = disciple.getReference();
        if (discipleRef == null || !discipleRef.isValid()) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.TARGET_OFFLINE);
            return;
        }
        Store<EntityStore> discipleStore = discipleRef.getStore();
        // The disciple's world is taken from their own store, since it may differ from the
        // caller's world.
        World discipleWorld = discipleStore.getExternalData().getWorld();
        // Without a world there is no executor to run the grant on.
        if (discipleWorld == null) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.TARGET_OFFLINE);
            return;
        }

        // The world is passed as the executor, so the task below runs on the disciple's world
        // rather than the caller's.
        CompletableFuture.runAsync(() -> {
            // The disciple may leave between queueing and running. The task then ends quietly and
            // the master gets no message.
            if (!disciple.isValid()) {
                return;
            }
            // Checked on the disciple's thread because it reads the disciple's store. This avoids
            // a duplicate grant and tells the master why nothing happened.
            if (TechniqueUnlockManager.knowsById(discipleStore, discipleRef, technique.getId())) {
                playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.discipleAlreadyKnows")
                    .param("player", disciple.getUsername())
                    .param("technique", technique.toNameMessage()));
                return;
            }
            // Eligibility is judged against the disciple's own state, so a technique the master
            // knows can still be refused.
            if (!TechniqueUnlockManager.isEligible(discipleStore, discipleRef, technique)) {
                playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.discipleNotEligible")
                    .param("player", disciple.getUsername())
                    .param("technique", technique.toNameMessage()));
                return;
            }
            // The grant receives the disciple's player reference and the "taughtByMaster" message
            // key along with the disciple's store and reference.
            boolean granted = TechniqueUnlockManager.grant(discipleStore, discipleRef,
                disciple, technique, "server.cultivation.masterDisciple.playerMsg.taughtByMaster");
            // When the grant reports failure, markTaught and the syllabus refresh are skipped, so
            // the failed attempt is not recorded against the pair.
            if (!granted) {
                return;
            }
            // Recorded only after a successful grant, and before the master's confirmation is
            // sent.
            MasterDiscipleManager.markTaught(playerRef.getUuid(), disciple.getUuid());
            // Uses the syllabus captured before the task was queued, not a fresh read of the
            // master's store from this thread.
            MasterDiscipleManager.refreshSyllabus(playerRef.getUuid(), masterSyllabus);
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.taughtDisciple")
                .param("player", disciple.getUsername())
                .param("technique", technique.toNameMessage()));
        }, discipleWorld);
    }
}
