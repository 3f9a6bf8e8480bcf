package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The persisted web-store look-ups, wrapped in an object under the {@code "Owners"} key: for each
 * player looked up, the store packages the store reported as bought and when it was asked. Saved
 * by {@link plugin.siren.Utils.Update.WebStoreBenefits}.
 */
public class WebStoreData {

    public static final BuilderCodec<WebStoreData> CODEC = BuilderCodec.builder(WebStoreData.class, WebStoreData::new)
            .append(new KeyedCodec<>("Owners", ArrayCodec.ofBuilderCodec(Owner.CODEC, Owner[]::new)),
                    (data, value) -> data.Owners = value, data -> data.Owners)
            .add()
            .build();

    /**
     * Starts empty, so a new data object yields no owners rather than null.
     */
    private Owner[] Owners = new Owner[0];

    public Owner[] getOwners() {
        // A null read from a hand-edited file comes back as an empty array.
        return Owners == null ? new Owner[0] : Owners;
    }

    public void setOwners(Owner[] owners) {
        Owners = owners;
    }

    /**
     * One player's last look-up. The UUID is kept as a string and parsed where it is used, so one
     * corrupt row can be skipped on its own.
     */
    public static class Owner {
        public static final BuilderCodec<Owner> CODEC = BuilderCodec.builder(Owner.class, Owner::new)
                .append(new KeyedCodec<>("Uuid", Codec.STRING), (row, v) -> row.Uuid = v, row -> row.Uuid).add()
                .append(new KeyedCodec<>("Packages", new ArrayCodec<>(Codec.STRING, String[]::new)),
                        (row, v) -> row.Packages = v, row -> row.Packages).add()
                .append(new KeyedCodec<>("CheckedAtMillis", Codec.LONG), (row, v) -> row.CheckedAtMillis = v,
                        row -> row.CheckedAtMillis).add()
                .build();

        private String Uuid = "";
        private String[] Packages = new String[0];
        private long CheckedAtMillis;

        public Owner() {
        }

        public Owner(String uuid, String[] packages, long checkedAtMillis) {
            this.Uuid = uuid;
            this.Packages = packages;
            this.CheckedAtMillis = checkedAtMillis;
        }

        public String getUuid() {
            return Uuid;
        }

        public String[] getPackages() {
            return Packages == null ? new String[0] : Packages;
        }

        public long getCheckedAtMillis() {
            return CheckedAtMillis;
        }
    }
}
