/*
 * One tournament participant: a UUID, a display name, an elimination flag and a seed. CODEC writes
 * the UUID as a string and reads it back through parseUuid, which turns unreadable text into a
 * null UUID instead of failing the decode. After construction, only the elimination flag can
 * change.
 */
package plugin.siren.Utils.GrandTournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nonnull;

public final class GrandTournamentEntrant {
   /**
    * A null UUID is written as an empty string, which fails UUID.fromString on reading and comes
    * back as null, so a null UUID survives a save and load.
    */
   public static final BuilderCodec<GrandTournamentEntrant> CODEC = ((
               (
                     (
                           BuilderCodec.builder(GrandTournamentEntrant.class, GrandTournamentEntrant::new)
                              .append(
                                 new KeyedCodec<>("Uuid", Codec.STRING),
                                 (entrant, value) -> entrant.uuid = parseUuid(value),
                                 entrant -> entrant.uuid == null ? "" : entrant.uuid.toString()
                              )
                              .add())
                        .append(
                           new KeyedCodec<>("DisplayName", Codec.STRING),
                           (entrant, value) -> entrant.displayName = value,
                           entrant -> entrant.displayName
                        )
                        .add())
                  .append(
                     new KeyedCodec<>("Eliminated", Codec.BOOLEAN),
                     (entrant, value) -> entrant.eliminated = value,
                     entrant -> entrant.eliminated
                  )
                  .add())
            .append(
               new KeyedCodec<>("Seed", Codec.INTEGER),
               (entrant, value) -> entrant.seed = value,
               entrant -> entrant.seed
            )
            .add())
      .build();
   /**
    * May be null after decoding a missing or malformed value, so callers of getUuid must allow for
    * that.
    */
   private UUID uuid;
   private String displayName = "";
   private boolean eliminated;
   /**
    * Set only through the constructor or the codec, since the class has no setter for it.
    */
   private int seed;

   public GrandTournamentEntrant() {
   }

   public GrandTournamentEntrant(@Nonnull UUID uuid, @Nonnull String displayName, boolean eliminated, int seed) {
      this.uuid = uuid;
      this.displayName = displayName;
      this.eliminated = eliminated;
      this.seed = seed;
   }

   /**
    * Unlike getDisplayName, this has no fallback and can return null.
    */
   public UUID getUuid() {
      return this.uuid;
   }

   @Nonnull
   public String getDisplayName() {
      return this.displayName == null ? "" : this.displayName;
   }

   public boolean isEliminated() {
      return this.eliminated;
   }

   /**
    * The only mutator, so entrants shared through the data's live array can be marked eliminated
    * in place.
    */
   public void setEliminated(boolean eliminated) {
      this.eliminated = eliminated;
   }

   public int getSeed() {
      return this.seed;
   }

   // Returns null for a missing or malformed UUID string.
   private static UUID parseUuid(String value) {
      // Catching NullPointerException covers a null input string, not only malformed text.
      try {
         return UUID.fromString(value);
      } catch (IllegalArgumentException | NullPointerException ignored) {
         return null;
      }
   }
}
