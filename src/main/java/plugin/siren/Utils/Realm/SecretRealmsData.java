package plugin.siren.Utils.Realm;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Root saved record for secret realms: every site that is stirring or open. Collapsed sites are
 * dropped, so the file only ever holds live realms.
 */
public class SecretRealmsData {
    /**
     * "Sites" is the stored key; renaming it stops existing data from decoding into this field.
     */
    public static final BuilderCodec<SecretRealmsData> CODEC = BuilderCodec.builder(SecretRealmsData.class, SecretRealmsData::new)
            .append(new KeyedCodec<>("Sites", ArrayCodec.ofBuilderCodec(SecretRealmSite.CODEC, SecretRealmSite[]::new)),
                    (o, v) -> o.Sites = v, o -> o.Sites)
            .add().build();

    /**
     * Starts empty so a new record reports no sites instead of null.
     */
    private SecretRealmSite[] Sites = new SecretRealmSite[0];

    /** Returns the stored array itself; changes to it change this record. */
    public SecretRealmSite[] getSites() {
        return Sites;
    }

    public void setSites(SecretRealmSite[] sites) {
        Sites = sites;
    }
}
