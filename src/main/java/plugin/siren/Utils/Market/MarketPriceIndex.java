/*
 * Keeps a bounded, in-memory history of market sales per item and suggests a unit price as the
 * quantity-weighted average of the samples that are still recent enough. record adds a sample,
 * drops the oldest samples beyond the configured sample size, and evicts whole items recorded
 * longest ago once too many items are tracked. tick must be called regularly: its first call
 * starts an asynchronous load from the data file, and once that load has been applied it saves
 * changes at most once every 60 seconds. The public methods and applyLoaded synchronize on the
 * class, since the load completes through a callback.
 */
package plugin.siren.Utils.Market;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.MarketConfig;

public final class MarketPriceIndex {
   private static final long PERSIST_INTERVAL_SECONDS = 60L;
   /**
    * Insertion-ordered, and record removes and re-inserts its key, so the first key is always the
    * item whose latest sale is oldest.
    */
   private static final Map<String, List<MarketPriceIndex.Sample>> INDEX = new LinkedHashMap<>();
   @Nullable
   private static Config<MarketPriceData> dataFile;
   /**
    * Set before the load is requested, so later ticks never start a second load.
    */
   private static boolean loadStarted = false;
   /**
    * Until the load is applied, tick does not save, so a file written too early cannot replace
    * stored history with only the samples recorded since startup.
    */
   private static boolean loadApplied = false;
   private static boolean dirty = false;
   private static long lastPersistEpochSeconds = 0L;

   private MarketPriceIndex() {
   }

   public static boolean isEnabled() {
      return Cultivation.getMarketConfig().get().isMarketPriceGuideEnabled();
   }

   /**
    * Nothing is recorded when the guide is disabled or when the price or quantity is zero or
    * negative; sales recorded before the load completes are kept and end up after the loaded ones.
    */
   public static synchronized void record(@Nonnull String itemId, long totalPrice, int quantity, long nowEpochSeconds) {
      if (isEnabled()) {
         if (totalPrice <= 0L) {
            return;
         }

         if (quantity <= 0) {
            return;
         }

         MarketConfig config = Cultivation.getMarketConfig().get();
         // Removing the key first makes the later put move the item to the end of the insertion
         // order.
         List<MarketPriceIndex.Sample> samples = INDEX.remove(itemId);
         if (samples == null) {
            samples = new ArrayList<>();
         }

         samples.add(new MarketPriceIndex.Sample(totalPrice, quantity, nowEpochSeconds));
         // Oldest samples are dropped from the front; with a sample size of 3, a fourth sale
         // removes the first one, and a configured size of zero or less still keeps one.
         int maxSamples = Math.max(1, config.getMarketPriceGuideSampleSize());

         while (samples.size() > maxSamples) {
            samples.remove(0);
         }

         INDEX.put(itemId, samples);
         int maxItems = Math.max(1, config.getMarketPriceGuideMaxTrackedItems());

         // Evict the least recently recorded items first
         while (INDEX.size() > maxItems) {
            Iterator<String> it = INDEX.keySet().iterator();
            if (!it.hasNext()) {
               break;
            }

            // The first key is the least recently recorded item.
            it.next();
            it.remove();
         }

         dirty = true;
      }
   }

   @Nonnull
   public static synchronized Optional<Long> suggestedUnitPrice(@Nonnull String itemId, long nowEpochSeconds) {
      if (!isEnabled()) {
         return Optional.empty();
      } else {
         List<MarketPriceIndex.Sample> samples = INDEX.get(itemId);
         if (samples != null && !samples.isEmpty()) {
            MarketConfig config = Cultivation.getMarketConfig().get();
            // Days are turned into seconds, with at least one day, so a setting of 2 gives 172800
            // seconds.
            long maxAgeSeconds = Math.max(1, config.getMarketPriceGuideMaxAgeDays()) * 86400L;
            long totalPrice = 0L;
            long totalQuantity = 0L;
            int count = 0;

            for (MarketPriceIndex.Sample sample : samples) {
               // Stale samples are skipped when averaging but stay in the list until newer sales
               // push them out.
               if (nowEpochSeconds - sample.timestampEpochSeconds() > maxAgeSeconds) {
                  continue;
               }

               totalPrice += sample.totalPrice();
               totalQuantity += sample.quantity();
               count++;
            }

            if (count >= Math.max(1, config.getMarketPriceGuideMinSamples()) && totalQuantity > 0L) {
               double averageUnit = totalPrice / (double)totalQuantity;
               // Rounds to the nearest whole unit, and never below 1: a total of 1 for 4 units
               // averages 0.25, rounds to 0, and is returned as 1.
               return Optional.of(Math.max(1L, Math.round(averageUnit)));
            } else {
               return Optional.empty();
            }
         } else {
            return Optional.empty();
         }
      }
   }

   public static synchronized void tick(long nowEpochSeconds) {
      ensureLoading();
      if (loadApplied) {
         // Because the last save time starts at zero, the first tick with unsaved changes after
         // the load saves at once.
         if (dirty && nowEpochSeconds - lastPersistEpochSeconds >= 60L) {
            lastPersistEpochSeconds = nowEpochSeconds;
            persist();
         }
      }
   }

   private static void ensureLoading() {
      if (dataFile == null) {
         // Created lazily on the first tick, under the plugin's data directory.
         dataFile = new Config<>(Cultivation.get().getDataDirectory(), "Data/MarketPriceData", MarketPriceData.CODEC);
      }

      if (!loadStarted) {
         loadStarted = true;
         // The load finishes asynchronously, and applyLoaded runs whenever the returned future
         // completes.
         dataFile.load().thenAccept(MarketPriceIndex::applyLoaded);
      }
   }

   /**
    * Loaded sales are placed before any already recorded for the item; the sample-size and item caps
    * are applied only on later calls to record.
    */
   private static synchronized void applyLoaded(@Nonnull MarketPriceData data) {
      Map<String, Integer> loadedCounts = new LinkedHashMap<>();
      for (MarketPriceData.SaleRecord saleRecord : data.getSales()) {
         // Counts loaded records per item so each goes at the next front position in file order:
         // if one live sale L already exists and the file holds A then B, the list becomes A, B,
         // L.
         int position = loadedCounts.merge(saleRecord.getItemId(), 1, Integer::sum) - 1;
         INDEX.computeIfAbsent(saleRecord.getItemId(), k -> new ArrayList<>())
            .add(position, new MarketPriceIndex.Sample(saleRecord.getTotalPrice(), saleRecord.getQuantity(), saleRecord.getTimestampEpochSeconds()));
      }

      loadApplied = true;
   }

   /**
    * Does nothing until the data file has been created by ensureLoading.
    */
   private static void persist() {
      if (dataFile != null) {
         List<MarketPriceData.SaleRecord> flat = new ArrayList<>();

         // Items are written in index order, and each item's samples from oldest to newest.
         for (Map.Entry<String, List<MarketPriceIndex.Sample>> entry : INDEX.entrySet()) {
            for (MarketPriceIndex.Sample sample : entry.getValue()) {
               flat.add(
                  new MarketPriceData.SaleRecord(
                     entry.getKey(), sample.totalPrice(), sample.quantity(), sample.timestampEpochSeconds()
                  )
               );
            }
         }

         // Replaces the stored array as a whole rather than merging with it.
         dataFile.get().setSales(flat.toArray(MarketPriceData.SaleRecord[]::new));
         dataFile.save();
         // Cleared only after save is called, so the next record sets it again and a later tick
         // saves once more.
         dirty = false;
      }
   }

   /**
    * One sale in memory; the item id is the map key, so it is not repeated here.
    */
   private record Sample(long totalPrice, int quantity, long timestampEpochSeconds) {
   }
}
