package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One named number of a technique or fusion rule ("Range", "BaseDamage", ...). Rules look their
 * params up by key, ignoring case, and fall back to the technique's own default when a key is
 * missing.
 */
public class TechniqueParam {

    /**
     * Key spellings must match the config files exactly.
     */
    public static final BuilderCodec<TechniqueParam> CODEC = BuilderCodec.builder(TechniqueParam.class, TechniqueParam::new)
            .append(new KeyedCodec<>("Key", Codec.STRING), (Param, Value) -> Param.Key = Value, Param -> Param.Key).add()
            .append(new KeyedCodec<>("Value", Codec.FLOAT), (Param, Value) -> Param.Value = Value, Param -> Param.Value).add()
            .build();

    private String Key = "";
    private float Value = 0.0F;

    public TechniqueParam() {
    }

    public TechniqueParam(String Key, float Value) {
        this.Key = Key;
        this.Value = Value;
    }

    /**
     * May be null when a saved entry has no Key; the rules' lookups skip such an entry.
     */
    public String getKey() { return Key; }

    public float getValue() { return Value; }
}
