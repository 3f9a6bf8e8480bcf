package plugin.siren.Utils.DaoInheritance;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A persisted Dao Inheritance house: a name owned by its founder. Behavior is metadata-only.
 *
 * <p>Kinship rides the existing master-disciple and legacy (benefactor/heir) tree, so a house has
 * no membership list — its members are resolved live from the tree's connectivity.
 */
public class DaoHouse {
    /**
     * Keys are the persisted field names, so changing a key string leaves values already saved
     * under the old key unread. The long setters map a null value to 0 because the fields are
     * primitive.
     */
    public static final BuilderCodec<DaoHouse> CODEC =
            BuilderCodec.builder(DaoHouse.class, DaoHouse::new)
                    .append(new KeyedCodec<>("HouseId", Codec.STRING),
                            (house, value) -> house.houseId = value,
                            house -> house.houseId).add()
                    .append(new KeyedCodec<>("Name", Codec.STRING),
                            (house, value) -> house.name = value,
                            house -> house.name).add()
                    .append(new KeyedCodec<>("FounderUuid", Codec.UUID_BINARY),
                            (house, value) -> house.founderUuid = value,
                            house -> house.founderUuid).add()
                    .append(new KeyedCodec<>("FoundedAtMillis", Codec.LONG),
                            (house, value) -> house.foundedAtMillis = value == null ? 0L : value,
                            house -> house.foundedAtMillis).add()
                    .append(new KeyedCodec<>("LastRenamedAtMillis", Codec.LONG),
                            (house, value) -> house.lastRenamedAtMillis = value == null ? 0L : value,
                            house -> house.lastRenamedAtMillis).add()
                    .build();

    /**
     * Empty-string defaults keep these non-null when a saved document lacks the key.
     */
    private String houseId = "";
    private String name = "";
    /**
     * No default, so this stays null until it is decoded or set through of.
     */
    private UUID founderUuid;
    private long foundedAtMillis;
    private long lastRenamedAtMillis;

    /** Required by the codec. */
    public DaoHouse() {
    }

    /**
     * Private, so outside the codec every instance comes from of or renamed.
     */
    private DaoHouse(String houseId, String name, UUID founderUuid,
                     long foundedAtMillis, long lastRenamedAtMillis) {
        this.houseId = houseId;
        this.name = name;
        this.founderUuid = founderUuid;
        this.foundedAtMillis = foundedAtMillis;
        this.lastRenamedAtMillis = lastRenamedAtMillis;
    }

    /** Founds a new house with a generated id, stamping the founding time. */
    @Nonnull
    public static DaoHouse of(@Nonnull String name, @Nonnull UUID founderUuid) {
        // A single timestamp is reused, so a new house starts with its founding time equal to its
        // rename time.
        long now = System.currentTimeMillis();
        return new DaoHouse(UUID.randomUUID().toString(), name, founderUuid, now, now);
    }

    /** @return A metadata-only copy under {@code newName}, with the rename time set to {@code now}. */
    @Nonnull
    public DaoHouse renamed(@Nonnull String newName, long now) {
        // Returns a new instance and leaves this one unchanged, so callers must store the result.
        // Id, founder and founding time carry over.
        return new DaoHouse(houseId, newName, founderUuid, foundedAtMillis, now);
    }

    @Nonnull
    public String getHouseId() { return houseId; }

    @Nonnull
    public String getName() { return name; }

    @Nonnull
    public UUID getFounderUuid() { return founderUuid; }

    public long getFoundedAtMillis() { return foundedAtMillis; }

    public long getLastRenamedAtMillis() { return lastRenamedAtMillis; }
}
