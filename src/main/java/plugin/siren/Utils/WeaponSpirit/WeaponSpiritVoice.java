/*
 * Sends a bearer's Weapon Spirit milestone lines in chat and keeps a short per-player history of
 * them. Most milestone methods go through speak. speak checks the voice config, picks a
 * temperament segment from the metadata and builds a translation key from that segment plus the
 * milestone name. It then adds a prefix with the spirit's name or a keyed tag, sends the line and
 * records it. Two static concurrent collections hold per-player session state: a bounded
 * recent-lines queue and the set of players already given their first-kill line. forgetSession
 * clears both.
 */
package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.Text;

/**
 * Canned milestone quotes written in each temperament's voice. Every quote is
 * preceded by a prefix naming the speaker (the spirit's chosen name or a
 * temperament tag). The last few lines per player are kept in memory.
 */
public final class WeaponSpiritVoice {

    private static final String KEY = "server.cultivation.weaponSpirit.voice.";
    private static final String TAG_COLOR = "#8F6FAE";
    private static final String QUOTE_COLOR = "#D9BFF2";
    /**
     * When a player's sixth line is recorded, the oldest is dropped, so the history never holds
     * more than five.
     */
    private static final int RECENT_LINES_CAPACITY = 5;

    /**
     * Each deque is a plain ArrayDeque, so every read and write of one locks on the deque itself.
     */
    private static final Map<UUID, Deque<Message>> RECENT_LINES = new ConcurrentHashMap<>();
    /**
     * Membership means the first-kill line has been used up for this session. Entries stay until
     * forgetSession removes them.
     */
    private static final Set<UUID> SESSION_FIRST_KILL_SPOKEN = ConcurrentHashMap.newKeySet();

    private WeaponSpiritVoice() {
    }

    private static String temperamentSegment(@Nonnull WeaponSpiritMetadata metadata) {
        WeaponSpiritTemperament temperament;
        try {
            // A blank value falls back to HAUGHTY. valueOf is case-sensitive, so an unknown or
            // lowercase stored name such as "zealous" also throws and falls back.
            temperament = metadata.getTemperament().isBlank()
                ? WeaponSpiritTemperament.HAUGHTY
                : WeaponSpiritTemperament.valueOf(metadata.getTemperament());
        } catch (IllegalArgumentException invalid) {
            temperament = WeaponSpiritTemperament.HAUGHTY;
        }
        return temperament.name().toLowerCase(Locale.ROOT);
    }

    /** Spirit root first stirs. */
    public static void firstStirring(@Nonnull PlayerRef player,
                                     @Nonnull WeaponSpiritMetadata metadata,
                                     @Nonnull WeaponSpiritConfig config) {
        speak(player, metadata, config, "firstStirring", null, null);
    }

    /** A Weapon Spirit level boundary has crossed. */
    public static void levelUp(@Nonnull PlayerRef player,
                               @Nonnull WeaponSpiritMetadata metadata,
                               @Nonnull WeaponSpiritConfig config) {
        // The level is read from the metadata, so the metadata must already hold the new level
        // when this is called.
        speak(player, metadata, config, "levelUp", "level", String.valueOf(metadata.getLevel()));
    }

    /** The spirit has reached maturity. */
    public static void maturity(@Nonnull PlayerRef player,
                                @Nonnull WeaponSpiritMetadata metadata,
                                @Nonnull WeaponSpiritConfig config) {
        speak(player, metadata, config, "maturity", null, null);
    }

    /** Announces the art bonded to the weapon. Not recorded in the recent lines. */
    public static void bondedArt(@Nonnull PlayerRef player,
                                 @Nullable Technique technique,
                                 @Nonnull WeaponSpiritConfig config) {
        // Unlike speak, this sends only the quote, with no speaker prefix, no temperament segment
        // and no entry in the recent lines.
        if (technique == null || !config.isWeaponSpiritVoiceEnabled()) {
            return;
        }
        Message line = Text.of(KEY + "bondedArt")
            .param("art", technique.toNameMessage())
            .color(QUOTE_COLOR);
        player.sendMessage(line);
    }

    /** A near-death release consumes the spirit's charge. */
    public static void nearDeath(@Nonnull PlayerRef player,
                                 @Nonnull WeaponSpiritMetadata metadata,
                                 @Nonnull WeaponSpiritConfig config) {
        speak(player, metadata, config, "nearDeath", null, null);
    }

    /** First kill of the session. Spoken at most once per session. */
    public static void sessionFirstKillIfDue(@Nonnull PlayerRef player,
                                             @Nonnull WeaponSpiritMetadata metadata,
                                             @Nonnull WeaponSpiritConfig config) {
        // Set.add returns false when the player is already present, so only the first call per
        // session gets past this check. The mark is made before speak checks the voice config, so
        // a call while the voice is disabled still uses up the line.
        if (!SESSION_FIRST_KILL_SPOKEN.add(player.getUuid())) {
            return;
        }
        speak(player, metadata, config, "sessionFirstKill", null, null);
    }

    /** Cross-system: the bearer just broke through to {@code newRealm}. */
    public static void breakthroughWitnessed(@Nonnull PlayerRef player,
                                             @Nonnull WeaponSpiritMetadata metadata,
                                             @Nonnull CultivationRealm newRealm,
                                             @Nonnull WeaponSpiritConfig config) {
        // Built here instead of through speak because the realm parameter is a Message, while
        // speak only passes a string parameter.
        if (!config.isWeaponSpiritVoiceEnabled()) {
            return;
        }
        String segment = temperamentSegment(metadata);
        Message prefix = resolvePrefix(metadata, segment, "breakthroughWitnessed");
        Message quote = Text.of(KEY + segment + ".breakthroughWitnessed.quote")
            .param("realm", Text.of(newRealm.getTranslationKey()))
            .color(QUOTE_COLOR);
        Message composed = Message.join(prefix, Message.raw(" "), quote);
        player.sendMessage(composed);
        remember(player.getUuid(), composed);
    }

    /** Devotion crossed a tier. The temperament answers the bond deepening. */
    public static void devotionTierReached(@Nonnull PlayerRef player,
                                           @Nonnull WeaponSpiritMetadata metadata,
                                           int tierValue,
                                           @Nonnull WeaponSpiritConfig config) {
        speak(player, metadata, config, "devotionTier", "devotion", String.valueOf(tierValue));
    }

    /** The spiritingot has been neglected by its bearer. */
    public static void neglected(@Nonnull PlayerRef player,
                                 @Nonnull WeaponSpiritMetadata metadata,
                                 @Nonnull WeaponSpiritConfig config) {
        speak(player, metadata, config, "neglected", null, null);
    }

    /** Forget session state for a player. */
    public static void forgetSession(@Nonnull UUID playerUuid) {
        // After this, the next first kill speaks again and the recent lines start empty.
        SESSION_FIRST_KILL_SPOKEN.remove(playerUuid);
        RECENT_LINES.remove(playerUuid);
    }

    @Nonnull
    public static List<Message> getRecentLines(@Nonnull UUID playerUuid) {
        Deque<Message> queue = RECENT_LINES.get(playerUuid);
        if (queue == null) {
            return List.of();
        }
        // Copies under the same lock that remember uses, so the caller gets a consistent snapshot
        // that later lines do not change.
        synchronized (queue) {
            return Collections.unmodifiableList(new ArrayList<>(queue));
        }
    }

    private static void remember(@Nonnull UUID playerUuid, @Nonnull Message line) {
        // computeIfAbsent creates the queue atomically, so two concurrent first lines for one
        // player share a single deque.
        Deque<Message> queue = RECENT_LINES.computeIfAbsent(playerUuid,
            key -> new ArrayDeque<>(RECENT_LINES_CAPACITY));
        synchronized (queue) {
            queue.addLast(line);
            while (queue.size() > RECENT_LINES_CAPACITY) {
                queue.removeFirst();
            }
        }
    }

    private static void speak(@Nonnull PlayerRef player,
                              @Nonnull WeaponSpiritMetadata metadata,
                              @Nonnull WeaponSpiritConfig config,
                              @Nonnull String milestoneSegment,
                              @Nullable String paramKey,
                              @Nullable String paramValue) {
        if (!config.isWeaponSpiritVoiceEnabled()) {
            return;
        }
        String segment = temperamentSegment(metadata);
        Message prefix = resolvePrefix(metadata, segment, milestoneSegment);
        // For example, ZEALOUS with levelUp resolves to
        // server.cultivation.weaponSpirit.voice.zealous.levelUp.quote.
        Message quote = Text.of(KEY + segment + "." + milestoneSegment + ".quote");
        // Only one parameter is supported. Milestones without one pass null for both the key and
        // the value.
        if (paramKey != null) {
            quote = quote.param(paramKey, paramValue);
        }
        // The prefix keeps its tag color and only the quote gets the quote color, with the raw
        // space between them.
        Message composed = Message.join(prefix, Message.raw(" "), quote.color(QUOTE_COLOR));
        player.sendMessage(composed);
        remember(player.getUuid(), composed);
    }

    @Nonnull
    private static Message resolvePrefix(@Nonnull WeaponSpiritMetadata metadata,
                                         @Nonnull String segment,
                                         @Nonnull String milestoneSegment) {
        String spiritName = metadata.getSpiritName();
        // A chosen name overrides the temperament tag and is shown raw with a colon appended.
        if (!spiritName.isBlank()) {
            return Message.raw(spiritName + ":").color(TAG_COLOR);
        }
        // Without a name, the tag is keyed per temperament and per milestone, alongside the quote
        // key.
        return Text.of(KEY + segment + "." + milestoneSegment + ".prefix").color(TAG_COLOR);
    }

}
