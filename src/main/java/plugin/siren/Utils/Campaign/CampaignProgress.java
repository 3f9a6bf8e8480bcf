/*
 * Holds one player's record of one campaign: its id, lifecycle state, current chapter index and
 * start and end times in epoch milliseconds. CODEC maps each field to a keyed entry, building an
 * instance through the no-arg constructor and setting fields through the lambdas.
 * CampaignManager.start creates a record as ACTIVE at chapter 0, and advanceChapter either raises
 * the index or marks it COMPLETED.
 */
package plugin.siren.Utils.Campaign;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Per-campaign progress snapshot stored inside the owner's campaign component.
 */
public class CampaignProgress
{

    /** Lifecycle state of a campaign for one player. */
    public static final int STATE_NOT_STARTED = 0;
    /**
     * Only ACTIVE records advance on quest completion or unlock through tryUnlockCurrentChapter;
     * start returns ALREADY_COMPLETED for a completed record and ALREADY_ACTIVE for any other
     * state.
     */
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_COMPLETED = 2;

    public static final BuilderCodec<CampaignProgress> CODEC = BuilderCodec.builder(
        CampaignProgress.class, CampaignProgress::new
    )
        .append(
            new KeyedCodec<>("CampaignId", Codec.STRING),
            (p, v) -> p.campaignId = v, p -> p.campaignId
        ).add()
        .append(
            new KeyedCodec<>("State", Codec.INTEGER),
            (p, v) -> p.state = v, p -> p.state
        ).add()
        .append(
            new KeyedCodec<>("CurrentChapterIndex", Codec.INTEGER),
            (p, v) -> p.currentChapterIndex = v, p -> p.currentChapterIndex
        ).add()
        .append(
            new KeyedCodec<>("StartedMillis", Codec.LONG),
            (p, v) -> p.startedMillis = v, p -> p.startedMillis
        ).add()
        .append(
            new KeyedCodec<>("CompletedMillis", Codec.LONG),
            (p, v) -> p.completedMillis = v, p -> p.completedMillis
        ).add()
        .build();

    private String campaignId = "";
    private int state = STATE_NOT_STARTED;

    /** Index (see {@link Campaign#getChapter(int)}) of the chapter the player is working on. */
    private int currentChapterIndex;

    private long startedMillis;
    /**
     * Zero on a fresh record until the final chapter finishes.
     */
    private long completedMillis;

    public CampaignProgress() {}

    public String getCampaignId() { return campaignId; }
    public void setCampaignId(String value) { this.campaignId = value; }

    public int getState() { return state; }
    public void setState(int value) { this.state = value; }

    /**
     * Rises by one per finished chapter, even when the player has not yet met the new chapter's
     * realm gate.
     */
    public int getCurrentChapterIndex() { return currentChapterIndex; }
    public void setCurrentChapterIndex(int value) { this.currentChapterIndex = value; }

    public long getStartedMillis() { return startedMillis; }
    public void setStartedMillis(long value) { this.startedMillis = value; }

    public long getCompletedMillis() { return completedMillis; }
    public void setCompletedMillis(long value) { this.completedMillis = value; }
}
