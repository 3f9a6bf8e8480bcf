package plugin.siren.Utils.DaoInheritance;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/**
 * Root Dao Inheritance document: the house registry, declared rivalries, and the
 * heir-confirmation ledger.
 *
 * <p>{@link DaoInheritanceManager} owns the live in-memory view of the ledger;
 * {@link DaoInheritanceRivalryManager} applies and persists mutations.
 *
 * <p>There are no membership documents here: house tree-membership is derived live
 * from the tree (see {@link DaoInheritanceGraph}).
 */
public final class DaoInheritanceData {
    /**
     * Three arrays are persisted under these keys. DaoInheritanceManager.init reads
     * HeirConfirmations, and persistConfirmations rewrites it.
     */
    @Nonnull
    public static final BuilderCodec<DaoInheritanceData> CODEC =
            BuilderCodec.builder(DaoInheritanceData.class, DaoInheritanceData::new)
                    .append(new KeyedCodec<>("Houses", ArrayCodec.ofBuilderCodec(DaoHouse.CODEC, DaoHouse[]::new)),
                            (data, value) -> data.houses = value,
                            data -> data.houses).add()
                    .append(new KeyedCodec<>("Rivalries", ArrayCodec.ofBuilderCodec(DaoHouseRivalry.CODEC, DaoHouseRivalry[]::new)),
                            (data, value) -> data.rivalries = value,
                            data -> data.rivalries).add()
                    .append(new KeyedCodec<>("HeirConfirmations",
                                    ArrayCodec.ofBuilderCodec(HeirConfirmation.CODEC, HeirConfirmation[]::new)),
                            (data, value) -> data.heirConfirmations = value,
                            data -> data.heirConfirmations).add()
                    .build();

    /**
     * Empty arrays rather than null, so a fresh document can be iterated without a null check.
     */
    private DaoHouse[] houses = new DaoHouse[0];
    private DaoHouseRivalry[] rivalries = new DaoHouseRivalry[0];
    private HeirConfirmation[] heirConfirmations = new HeirConfirmation[0];

    /**
     * Returns the backing array itself. Changes are made by replacing the whole array through the
     * setters.
     */
    @Nonnull
    public DaoHouse[] getHouses() { return houses; }

    /**
     * Replaces the array reference as a whole. The ledger is written the same way through
     * setHeirConfirmations.
     */
    public void setHouses(@Nonnull DaoHouse[] value) { this.houses = value; }

    @Nonnull
    public DaoHouseRivalry[] getRivalries() { return rivalries; }

    public void setRivalries(@Nonnull DaoHouseRivalry[] value) { this.rivalries = value; }

    @Nonnull
    public HeirConfirmation[] getHeirConfirmations() { return heirConfirmations; }

    public void setHeirConfirmations(@Nonnull HeirConfirmation[] value) { this.heirConfirmations = value; }
}
