package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The on-disk shape for the placed talisman desks - a single array, loaded
 * whole at startup and written back whole on every place/move.
 */
public class TalismanDesksData {

	public static final BuilderCodec<TalismanDesksData> CODEC = BuilderCodec.builder(TalismanDesksData.class, TalismanDesksData::new)
			.append(new KeyedCodec<>("Desks", ArrayCodec.ofBuilderCodec(TalismanDesk.CODEC, TalismanDesk[]::new)),
					(data, value) -> data.Desks = value, data -> data.Desks).add()
			.build();

	/**
	 * Starts as an empty array, so a fresh instance reports no desks rather than null.
	 */
	private TalismanDesk[] Desks = new TalismanDesk[0];

	public TalismanDesk[] getDesks() {
		return Desks;
	}

	public void setDesks(TalismanDesk[] desks) {
		// Keeps the given array reference. TalismanDeskManager passes a new snapshot on every
		// save.
		this.Desks = desks;
	}
}
