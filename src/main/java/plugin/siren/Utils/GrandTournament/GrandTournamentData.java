/*
 * Persistent state for a grand tournament. It holds the phase as an enum name, a round counter,
 * the entrants, two string fields for pending pairs and advanced players, and a capped champion
 * history. CODEC maps each field to a keyed entry and nests the entrant and ChampionRecord codecs
 * for the arrays. Getters replace null fields with defaults, so readers get non-null values even
 * when a field holds null. addChampion rebuilds the history newest-first and trims it to
 * MAX_CHAMPION_HISTORY.
 */
package plugin.siren.Utils.GrandTournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class GrandTournamentData {
   /**
    * The codec lambdas write the fields directly instead of using the setters, so a decoded Phase
    * can be any string rather than only a valid enum name.
    */
   public static final BuilderCodec<GrandTournamentData> CODEC = (
                  (
                        (
                              (
                                    (
                                          (
                                                BuilderCodec.builder(GrandTournamentData.class, GrandTournamentData::new)
                                                         .append(
                                                            new KeyedCodec<>("Phase", Codec.STRING),
                                                            (data, value) -> data.Phase = value,
                                                            data -> data.Phase
                                                         )
                                                         .add())
                                                   .append(
                                                      new KeyedCodec<>("Round", Codec.INTEGER),
                                                      (data, value) -> data.Round = value,
                                                      data -> data.Round
                                                   )
                                                   .add())
                                             .append(
                                                new KeyedCodec<>("Entrants", ArrayCodec.ofBuilderCodec(GrandTournamentEntrant.CODEC, GrandTournamentEntrant[]::new)),
                                                (data, value) -> data.Entrants = value,
                                                data -> data.Entrants
                                             )
                                             .add())
                                       .append(
                                          new KeyedCodec<>("PendingPairs", Codec.STRING),
                                          (data, value) -> data.PendingPairs = value,
                                          data -> data.PendingPairs
                                       )
                                       .add())
                                 .append(
                                    new KeyedCodec<>("Advanced", Codec.STRING),
                                    (data, value) -> data.Advanced = value,
                                    data -> data.Advanced
                                 )
                                 .add())
                           .append(
                              new KeyedCodec<>("ChampionHistory", ArrayCodec.ofBuilderCodec(ChampionRecord.CODEC, ChampionRecord[]::new)),
                              (data, value) -> data.ChampionHistory = value,
                              data -> data.ChampionHistory
                           )
                           .add())
                     .build();
   /**
    * addChampion trims with the literal 10, which equals this constant, so changing one means
    * changing the other.
    */
   public static final int MAX_CHAMPION_HISTORY = 10;
   /**
    * Stored as the enum constant's name, and setPhase writes name(). getPhase returns this string
    * rather than the enum.
    */
   private String Phase = GrandTournamentPhase.IDLE.name();
   /**
    * Rounds start counting at 1, not 0.
    */
   private int Round = 1;
   private GrandTournamentEntrant[] Entrants = new GrandTournamentEntrant[0];
   /**
    * PendingPairs and Advanced are kept as plain strings. Nothing in this class parses or checks
    * their contents.
    */
   private String PendingPairs = "";
   private String Advanced = "";
   private GrandTournamentData.ChampionRecord[] ChampionHistory = new GrandTournamentData.ChampionRecord[0];

   @Nonnull
   public String getPhase() {
      // A null phase reads as IDLE, matching the field's initial value.
      return this.Phase == null ? GrandTournamentPhase.IDLE.name() : this.Phase;
   }

   public void setPhase(@Nonnull GrandTournamentPhase phase) {
      this.Phase = phase.name();
   }

   public int getRound() {
      return this.Round;
   }

   public void setRound(int round) {
      this.Round = round;
   }

   @Nonnull
   public GrandTournamentEntrant[] getEntrants() {
      // Returns the stored array itself, not a copy, so changes to its elements, such as
      // setEliminated, change this object's state.
      return this.Entrants == null ? new GrandTournamentEntrant[0] : this.Entrants;
   }

   /**
    * Keeps the caller's array reference as given. Later changes the caller makes to that array
    * show through getEntrants.
    */
   public void setEntrants(@Nonnull GrandTournamentEntrant[] entrants) {
      this.Entrants = entrants;
   }

   @Nonnull
   public String getPendingPairs() {
      return this.PendingPairs == null ? "" : this.PendingPairs;
   }

   public void setPendingPairs(@Nonnull String pendingPairs) {
      this.PendingPairs = pendingPairs;
   }

   @Nonnull
   public String getAdvanced() {
      return this.Advanced == null ? "" : this.Advanced;
   }

   public void setAdvanced(@Nonnull String advanced) {
      this.Advanced = advanced;
   }

   @Nonnull
   public GrandTournamentData.ChampionRecord[] getChampionHistory() {
      // Like getEntrants, this returns the live array, or a fresh empty array when the field is
      // null.
      return this.ChampionHistory == null ? new GrandTournamentData.ChampionRecord[0] : this.ChampionHistory;
   }

   public void setChampionHistory(@Nonnull GrandTournamentData.ChampionRecord[] history) {
      this.ChampionHistory = history;
   }

   // Newest champion first; the oldest entries beyond the cap are dropped.
   public void addChampion(@Nonnull GrandTournamentData.ChampionRecord record) {
      // The new record goes first and the existing history follows in order, so index 0 is always
      // the most recent champion.
      List<GrandTournamentData.ChampionRecord> list = new ArrayList<>();
      list.add(record);
      list.addAll(List.of(this.getChampionHistory()));

      // Trims from the end, where the oldest records sit. With 10 stored and one added, the list
      // holds 11, one removal runs, and the result is the new champion plus the previous nine.
      while (list.size() > 10) {
         list.remove(list.size() - 1);
      }

      // Replaces the field with a new array, so arrays handed out earlier by getChampionHistory no
      // longer reflect the history.
      this.ChampionHistory = list.toArray(new GrandTournamentData.ChampionRecord[0]);
   }

   /**
    * One past winner: a UUID kept as a string, a name, and a timestamp in milliseconds. Unlike an
    * entrant, the UUID is never parsed.
    */
   public static final class ChampionRecord {
      public static final BuilderCodec<GrandTournamentData.ChampionRecord> CODEC = (
               (
                     (
                           BuilderCodec.builder(
                                 GrandTournamentData.ChampionRecord.class, GrandTournamentData.ChampionRecord::new
                              )
                              .append(
                                 new KeyedCodec<>("Uuid", Codec.STRING),
                                 (record, value) -> record.uuid = value,
                                 record -> record.uuid
                              )
                              .add())
                        .append(
                           new KeyedCodec<>("Name", Codec.STRING),
                           (record, value) -> record.name = value,
                           record -> record.name
                        )
                        .add())
                  .append(
                     new KeyedCodec<>("TimestampMillis", Codec.LONG),
                     (record, value) -> record.timestampMillis = value,
                     record -> record.timestampMillis
                  )
                  .add())
            .build();
      /**
       * Empty-string defaults cover records built by the codec through the no-argument constructor
       * before their keys are applied.
       */
      private String uuid = "";
      private String name = "";
      /**
       * Defaults to 0 when the codec supplies no timestamp.
       */
      private long timestampMillis;

      public ChampionRecord() {
      }

      public ChampionRecord(@Nonnull String uuid, @Nonnull String name, long timestampMillis) {
         this.uuid = uuid;
         this.name = name;
         this.timestampMillis = timestampMillis;
      }

      @Nonnull
      public String getUuid() {
         // Null from decoding reads as an empty string, as does the name below.
         return this.uuid == null ? "" : this.uuid;
      }

      @Nonnull
      public String getName() {
         return this.name == null ? "" : this.name;
      }

      public long getTimestampMillis() {
         return this.timestampMillis;
      }
   }
}
