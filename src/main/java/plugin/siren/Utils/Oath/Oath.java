package plugin.siren.Utils.Oath;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One sworn oath between two players. The offerer proposed it and the accepter swore it; who it
 * binds depends on the type (see {@link OathType}) and, for a master-teach oath, on which of the
 * two is the master, fixed when it was sworn.
 *
 * <p>UUIDs are stored as strings. A record whose type or either party does not parse is dropped
 * by {@link OathManager} on load.
 */
public final class Oath {

    public static final BuilderCodec<Oath> CODEC = BuilderCodec.builder(Oath.class, Oath::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (o, v) -> o.id = v, o -> o.id).add()
            .append(new KeyedCodec<>("Type", Codec.STRING), (o, v) -> o.type = OathType.fromId(v),
                    o -> o.type == null ? "" : o.type.name()).add()
            .append(new KeyedCodec<>("Offerer", Codec.STRING), (o, v) -> o.offerer = parseUuid(v),
                    o -> o.offerer == null ? "" : o.offerer.toString()).add()
            .append(new KeyedCodec<>("Accepter", Codec.STRING), (o, v) -> o.accepter = parseUuid(v),
                    o -> o.accepter == null ? "" : o.accepter.toString()).add()
            .append(new KeyedCodec<>("Bound", Codec.STRING), (o, v) -> o.bound = parseUuid(v),
                    o -> o.bound == null ? "" : o.bound.toString()).add()
            .append(new KeyedCodec<>("SwornMillis", Codec.LONG), (o, v) -> o.swornMillis = v, o -> o.swornMillis).add()
            .append(new KeyedCodec<>("Wager", Codec.INTEGER), (o, v) -> o.wager = v, o -> o.wager).add()
            .append(new KeyedCodec<>("Sect", Codec.STRING), (o, v) -> o.sect = v == null ? "" : v, o -> o.sect).add()
            .build();

    private String id = "";
    private OathType type;
    private UUID offerer;
    private UUID accepter;
    /** The one party the oath binds, or null when it binds both. */
    private UUID bound;
    private long swornMillis;
    private int wager;
    /** The sect a loyalty oath was sworn to; empty for every other type. */
    private String sect = "";

    public Oath() {
    }

    Oath(@Nonnull String id, @Nonnull OathType type, @Nonnull UUID offerer, @Nonnull UUID accepter,
         @Nullable UUID bound, long swornMillis, int wager, @Nonnull String sect) {
        this.id = id;
        this.type = type;
        this.offerer = offerer;
        this.accepter = accepter;
        this.bound = bound;
        this.swornMillis = swornMillis;
        this.wager = wager;
        this.sect = sect;
    }

    @Nonnull
    public String getId() {
        return id == null ? "" : id;
    }

    public OathType getType() {
        return type;
    }

    public UUID getOfferer() {
        return offerer;
    }

    public UUID getAccepter() {
        return accepter;
    }

    public long getSwornMillis() {
        return swornMillis;
    }

    /** The Qi wager of a wagered-duel oath; 0 for every other type. */
    public int getWager() {
        return wager;
    }

    @Nonnull
    public String getSect() {
        return sect == null ? "" : sect;
    }

    /** True when both parties and the type were read. */
    boolean isComplete() {
        return type != null && offerer != null && accepter != null;
    }

    public boolean involves(@Nonnull UUID uuid) {
        return uuid.equals(offerer) || uuid.equals(accepter);
    }

    /** The party that is not {@code uuid}. */
    @Nonnull
    public UUID otherParty(@Nonnull UUID uuid) {
        return uuid.equals(offerer) ? accepter : offerer;
    }

    /** Whether the oath binds {@code uuid}: walking away from it is then a breach. */
    public boolean binds(@Nonnull UUID uuid) {
        return involves(uuid) && (bound == null || bound.equals(uuid));
    }

    /** True when the oath joins exactly {@code a} and {@code b}, in either order. */
    boolean isBetween(@Nonnull UUID a, @Nonnull UUID b) {
        return (a.equals(offerer) && b.equals(accepter)) || (a.equals(accepter) && b.equals(offerer));
    }

    @Nullable
    private static UUID parseUuid(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
