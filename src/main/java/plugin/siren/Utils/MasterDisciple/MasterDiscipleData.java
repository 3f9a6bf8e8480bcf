package plugin.siren.Utils.MasterDisciple;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/**
 * The persisted master-disciple bond list, wrapped in an object under the {@code "Bonds"} key.
 * {@link MasterDiscipleManager} rebuilds its indexes from it on init and rewrites it whole on every
 * change.
 */
public class MasterDiscipleData {

    /**
     * Stored as an object whose "Bonds" key holds an array of bonds, each encoded with
     * MasterDiscipleBond.CODEC.
     */
    public static final BuilderCodec<MasterDiscipleData> CODEC = BuilderCodec.builder(MasterDiscipleData.class, MasterDiscipleData::new)
            .append(new KeyedCodec<>("Bonds", ArrayCodec.ofBuilderCodec(MasterDiscipleBond.CODEC, MasterDiscipleBond[]::new)),
                    (data, value) -> data.Bonds = value, data -> data.Bonds)
            .add()
            .build();

    /**
     * Starts empty, so a new data object yields no bonds rather than null.
     */
    private MasterDiscipleBond[] Bonds = new MasterDiscipleBond[0];

    @Nonnull
    public MasterDiscipleBond[] getBonds() {
        return Bonds == null ? new MasterDiscipleBond[0] : Bonds;
    }

    public void setBonds(@Nonnull MasterDiscipleBond[] bonds) {
        Bonds = bonds;
    }
}
