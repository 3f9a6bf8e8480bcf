/*
 * Holds the saved list of treasure cache sites, with a codec that reads and writes them as an
 * array under the key "Sites".
 */
package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class TreasureCacheData {
	/**
	 * Decoding builds the object with the no-argument constructor, then the setter lambda replaces
	 * Sites with the decoded array.
	 */
	public static final BuilderCodec<TreasureCacheData> CODEC = BuilderCodec.builder(
			TreasureCacheData.class,
			TreasureCacheData::new
	)
			.append(
					new KeyedCodec<>("Sites", ArrayCodec.ofBuilderCodec(TreasureCacheSite.CODEC, TreasureCacheSite[]::new)),
					(data, value) -> data.Sites = value,
					data -> data.Sites
			)
			.add()
			.build();

	/**
	 * Starts as an empty array, so an instance that nothing has set yet returns no sites rather
	 * than null.
	 */
	private TreasureCacheSite[] Sites = new TreasureCacheSite[0];

	public TreasureCacheSite[] getSites() {
		return Sites;
	}

	public void setSites(TreasureCacheSite[] sites) {
		Sites = sites;
	}

}
