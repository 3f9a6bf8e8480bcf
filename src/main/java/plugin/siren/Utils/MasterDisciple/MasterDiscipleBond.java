/*
 * Holds one master–disciple pairing: both players' uuids and display names, when the bond formed
 * and when teaching last happened in milliseconds, a syllabus string and a flag for whether the
 * disciple conceals the master. The syllabus is kept as raw text and parsed on demand into a
 * technique-to-stage map, which is cached until setSyllabus replaces the text. The codec writes
 * the syllabus through setSyllabus, so a decoded bond also starts with no cached map, and decoded
 * names that are null become empty strings just as in the setters.
 */
package plugin.siren.Utils.MasterDisciple;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MasterDiscipleBond {
    /**
     * Each field is stored under its key string; the name entries turn null into an empty string,
     * and Syllabus goes through setSyllabus so the cached parse is reset.
     */
    public static final BuilderCodec<MasterDiscipleBond> CODEC = ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) BuilderCodec.builder(
            MasterDiscipleBond.class, MasterDiscipleBond::new).append(new KeyedCodec("MasterUuid", Codec.STRING),
            (b, s) -> b.masterUuid = s, b -> b.masterUuid).add()).append(new KeyedCodec("DiscipleUuid", Codec.STRING),
            (b, s) -> ((MasterDiscipleBond) b).discipleUuid = (String) s, b -> ((MasterDiscipleBond) b).discipleUuid).add())
            .append(new KeyedCodec("FormedMillis", Codec.LONG), (b, l) -> ((MasterDiscipleBond) b).formedMillis = (Long) l, b -> ((MasterDiscipleBond) b).formedMillis)
            .add())
            .append(new KeyedCodec("LastTeachMillis", Codec.LONG), (b, l) -> ((MasterDiscipleBond) b).lastTeachMillis = (Long) l,
                    b -> ((MasterDiscipleBond) b).lastTeachMillis)
            .add())
            .append(new KeyedCodec("MasterName", Codec.STRING), (b, s) -> ((MasterDiscipleBond) b).masterName = s != null ? (String) s : "",
                    b -> ((MasterDiscipleBond) b).masterName)
            .add())
            .append(new KeyedCodec("DiscipleName", Codec.STRING), (b, s) -> ((MasterDiscipleBond) b).discipleName = s != null ? (String) s : "",
                    b -> ((MasterDiscipleBond) b).discipleName)
            .add())
            .append(new KeyedCodec("Syllabus", Codec.STRING), (b, s) -> ((MasterDiscipleBond) b).setSyllabus((String) s),
                    b -> ((MasterDiscipleBond) b).syllabus)
            .add())
            .append(new KeyedCodec("DiscipleConcealsMaster", Codec.BOOLEAN),
                    (b, v) -> ((MasterDiscipleBond) b).discipleConcealsMaster = (Boolean) v, b -> ((MasterDiscipleBond) b).discipleConcealsMaster)
            .add())
            .build();

    private String masterUuid = "";
    private String discipleUuid = "";
    private long formedMillis;
    private long lastTeachMillis;
    /**
     * The name, syllabus and concealment fields are volatile so a write on one thread is seen by
     * readers on another without taking the lock.
     */
    private volatile String masterName = "";
    private volatile String discipleName = "";
    private volatile String syllabus = "";
    private volatile boolean discipleConcealsMaster = false;
    /**
     * Null means the current syllabus has not been parsed yet; it is filled by parsedSyllabusMap
     * and cleared by setSyllabus.
     */
    private volatile Map<String, Integer> parsedSyllabus;

    public MasterDiscipleBond() {
    }

    /**
     * Names, syllabus and the concealment flag keep their empty or false defaults, and last-teach
     * time starts at zero.
     */
    public MasterDiscipleBond(String masterUuid, String discipleUuid, long formedMillis) {
        this.masterUuid = masterUuid;
        this.discipleUuid = discipleUuid;
        this.formedMillis = formedMillis;
        this.lastTeachMillis = 0L;
    }

    public String getMasterUuid() {
        return masterUuid;
    }

    public String getDiscipleUuid() {
        return discipleUuid;
    }

    public long getFormedMillis() {
        return formedMillis;
    }

    public long getLastTeachMillis() {
        return lastTeachMillis;
    }

    public void setLastTeachMillis(long ms) {
        this.lastTeachMillis = ms;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(@Nullable String name) {
        this.masterName = name != null ? name : "";
    }

    public String getDiscipleName() {
        return discipleName;
    }

    public void setDiscipleName(@Nullable String name) {
        this.discipleName = name != null ? name : "";
    }

    public boolean isDiscipleConcealsMaster() {
        return discipleConcealsMaster;
    }

    public void setDiscipleConcealsMaster(boolean conceal) {
        this.discipleConcealsMaster = conceal;
    }

    public String getSyllabus() {
        return syllabus;
    }

    /**
     * Synchronized with parsedSyllabusMap, so a parse in progress can never store a map built from
     * text that this call has just replaced.
     */
    public synchronized void setSyllabus(@Nullable String value) {
        this.syllabus = value != null ? value : "";
        this.parsedSyllabus = null;
    }

    /* Stage listed in the syllabus for the technique, or null if it isn't listed. */

    @Nullable
    public Integer getSyllabusStage(@Nonnull String techniqueId) {
        // Also null when the pair for this technique had a stage that could not be parsed.
        return parsedSyllabusMap().get(techniqueId);
    }

    /* The syllabus is stored as comma-separated "techniqueId:stage" pairs;
     * malformed pairs are skipped. */
    @Nonnull
    private synchronized Map<String, Integer> parsedSyllabusMap() {
        // Later calls reuse the cached map until the syllabus text is replaced.
        Map<String, Integer> parsed = this.parsedSyllabus;
        if (parsed != null) {
            return parsed;
        }

        Map<String, Integer> built = new HashMap<>();

        if (!this.syllabus.isBlank()) {
            for (String pair : this.syllabus.split(",")) {
                // The last colon is used, so "a:b:3" gives id "a:b" with stage 3, while a pair
                // with no colon or an empty id such as ":3" is skipped.
                int split = pair.lastIndexOf(':');
                if (split <= 0) {
                    continue;
                }

                // Neither part is trimmed, so a space after a comma stays in the id, and a stage
                // with spaces around it fails to parse and is skipped.
                String techniqueId = pair.substring(0, split);
                try {
                    // A repeated technique id keeps the stage of its last pair, and negative
                    // stages are accepted as written.
                    built.put(techniqueId, Integer.parseInt(pair.substring(split + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // The cached HashMap itself is returned, not a copy.
        this.parsedSyllabus = built;
        return built;
    }
}
