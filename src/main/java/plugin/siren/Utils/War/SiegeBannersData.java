/*
 * Persisted holder for siege banners: CODEC reads and writes the Banners key as an array of
 * entries encoded with SiegeBanner.CODEC.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class SiegeBannersData {
    public static final BuilderCodec<SiegeBannersData> CODEC =
        BuilderCodec.builder(SiegeBannersData.class, SiegeBannersData::new)
            .append(new KeyedCodec<>("Banners", ArrayCodec.ofBuilderCodec(SiegeBanner.CODEC, SiegeBanner[]::new)),
                (d, v) -> d.Banners = v, d -> d.Banners).add()
            .build();

    /**
     * Defaults to an empty array; setBanners swaps in a whole new array instead of editing this
     * one.
     */
    private SiegeBanner[] Banners = new SiegeBanner[0];

    public SiegeBanner[] getBanners() { return Banners; }
    public void setBanners(SiegeBanner[] v) { this.Banners = v; }
}
