/*
 * Defines the stored form of market sale history: one flat array of sale records, each holding an
 * item id, the total price paid, the quantity and a timestamp in epoch seconds. Both classes are
 * built by their no-argument constructors and then filled field by field through keyed
 * BuilderCodec entries. MarketPriceIndex flattens its per-item samples into this array when it
 * saves and regroups them by item id when it loads.
 */
package plugin.siren.Utils.Market;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

public final class MarketPriceData {
   /**
    * The whole object is a single "Sales" key, whose value is an array encoded element by element
    * with SaleRecord.CODEC.
    */
   @Nonnull
   public static final BuilderCodec<MarketPriceData> CODEC = ((BuilderCodec.Builder)(Object) BuilderCodec.builder(
         MarketPriceData.class, MarketPriceData::new
      )
      .append(
         new KeyedCodec("Sales", ArrayCodec.ofBuilderCodec(MarketPriceData.SaleRecord.CODEC, MarketPriceData.SaleRecord[]::new)),
         (data, value) -> data.sales = value,
         data -> data.sales
      )
      .add()).build();
   /**
    * Starts as an empty array, so a fresh instance reports no sales instead of null; records for
    * every item share this one array.
    */
   private MarketPriceData.SaleRecord[] sales = new MarketPriceData.SaleRecord[0];

   @Nonnull
   public MarketPriceData.SaleRecord[] getSales() {
      // Returns the array itself, so changes to its elements are visible through this object.
      return this.sales;
   }

   public void setSales(@Nonnull MarketPriceData.SaleRecord[] sales) {
      this.sales = sales;
   }

   public static final class SaleRecord {
      /**
       * Each of the four fields is read and written under its key string, and those strings are
       * the names that appear in the stored data.
       */
      @Nonnull
      public static final BuilderCodec<MarketPriceData.SaleRecord> CODEC = ((BuilderCodec.Builder)(Object)((BuilderCodec.Builder)(Object)((BuilderCodec.Builder)(Object)((BuilderCodec.Builder)(Object)BuilderCodec.builder(
               MarketPriceData.SaleRecord.class, MarketPriceData.SaleRecord::new
            )
            .append(
               new KeyedCodec("ItemId", Codec.STRING),
               (record, value) -> record.itemId = value,
               record -> record.itemId
            )
            .add())
         .append(
            new KeyedCodec("TotalPrice", Codec.LONG),
            (record, value) -> ((MarketPriceData.SaleRecord) record).totalPrice = (Long) value,
            record -> ((MarketPriceData.SaleRecord) record).totalPrice
         )
         .add())
         .append(
            new KeyedCodec("Quantity", Codec.INTEGER),
            (record, value) -> ((MarketPriceData.SaleRecord) record).quantity = (Integer) value,
            record -> ((MarketPriceData.SaleRecord) record).quantity
         )
         .add())
         .append(
            new KeyedCodec("TimestampEpochSeconds", Codec.LONG),
            (record, value) -> ((MarketPriceData.SaleRecord) record).timestampEpochSeconds = (Long) value,
            record -> ((MarketPriceData.SaleRecord) record).timestampEpochSeconds
         )
         .add())
         .build();
      private String itemId = "";
      /**
       * The price for the whole sale, not per unit; a unit price is this divided by quantity.
       */
      private long totalPrice;
      private int quantity;
      private long timestampEpochSeconds;

      /**
       * Used by the codec as its factory before the keyed fields are applied.
       */
      public SaleRecord() {
      }

      public SaleRecord(@Nonnull String itemId, long totalPrice, int quantity, long timestampEpochSeconds) {
         this.itemId = itemId;
         this.totalPrice = totalPrice;
         this.quantity = quantity;
         this.timestampEpochSeconds = timestampEpochSeconds;
      }

      @Nonnull
      public String getItemId() {
         return this.itemId;
      }

      public long getTotalPrice() {
         return this.totalPrice;
      }

      public int getQuantity() {
         return this.quantity;
      }

      public long getTimestampEpochSeconds() {
         return this.timestampEpochSeconds;
      }
   }
}
