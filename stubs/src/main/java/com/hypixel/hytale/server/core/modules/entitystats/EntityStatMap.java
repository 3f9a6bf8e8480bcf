package com.hypixel.hytale.server.core.modules.entitystats;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * An entity's stats, one {@link EntityStatValue} per {@link DefaultEntityStatTypes} index. Values
 * stay within their bounds; a direction can be suppressed per stat, which blocks value changes
 * that way. Saved with the entity: values and static modifiers by stat id.
 */
public class EntityStatMap implements Component<EntityStore> {
	/** {"Health": {"Value": 80, "Modifiers": {"key": {"Target": "MAX", "Calculation": "ADDITIVE", "Amount": 20}}}, ...} */
	private static final Codec<Map<String, JsonObject>> STATS_CODEC = new Codec<>() {
		@Override
		public Map<String, JsonObject> decode(JsonElement json) {
			Map<String, JsonObject> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
				if (e.getValue().isJsonObject()) map.put(e.getKey(), e.getValue().getAsJsonObject());
			}
			return map;
		}

		@Override
		public JsonElement encode(Map<String, JsonObject> map) {
			JsonObject obj = new JsonObject();
			map.forEach(obj::add);
			return obj;
		}
	};

	public static final BuilderCodec<EntityStatMap> CODEC = BuilderCodec.<EntityStatMap>builder(EntityStatMap.class, EntityStatMap::new)
			.append(new KeyedCodec<>("Stats", STATS_CODEC), EntityStatMap::readStats, EntityStatMap::writeStats).add()
			.build();

	private final EntityStatValue[] values;

	public EntityStatMap() {
		this.values = new EntityStatValue[DefaultEntityStatTypes.getStatCount()];
		for (int i = 0; i < this.values.length; i++) {
			DefaultEntityStatTypes.StatType type = DefaultEntityStatTypes.getType(i);
			this.values[i] = new EntityStatValue(i, type.id(), type.min(), type.max(), type.initial());
		}
	}

	public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
		return EntityModule.get().getEntityStatMapComponentType();
	}

	/** The stat at {@code index}, or null for an index no stat type has. */
	@Nullable
	public EntityStatValue get(int index) {
		return index >= 0 && index < this.values.length ? this.values[index] : null;
	}

	private EntityStatValue require(int index) {
		EntityStatValue value = this.get(index);
		if (value == null) throw new IllegalArgumentException("no stat with index " + index);
		return value;
	}

	/** Sets the stat to {@code value} (clamped); returns the value after. */
	public float setStatValue(int index, float value) {
		return this.require(index).set(value);
	}

	public float addStatValue(int index, float amount) {
		EntityStatValue stat = this.require(index);
		return stat.set(stat.get() + amount);
	}

	public float subtractStatValue(int index, float amount) {
		EntityStatValue stat = this.require(index);
		return stat.set(stat.get() - amount);
	}

	public float maximizeStatValue(int index) {
		EntityStatValue stat = this.require(index);
		return stat.set(stat.getMax());
	}

	/** Puts {@code modifier} under {@code key}, replacing and returning the one there before. */
	@Nullable
	public Modifier putModifier(int index, String key, Modifier modifier) {
		return this.require(index).putModifier(key, modifier);
	}

	@Nullable
	public Modifier removeModifier(int index, String key) {
		return this.require(index).removeModifier(key);
	}

	public void setStatChangeSuppressed(int index, StatChangeDirection direction, boolean suppressed) {
		this.require(index).setSuppressed(direction, suppressed);
	}

	public boolean isStatChangeSuppressed(int index, StatChangeDirection direction) {
		return this.require(index).isSuppressed(direction);
	}

	private Map<String, JsonObject> writeStats() {
		Map<String, JsonObject> map = new LinkedHashMap<>();
		for (EntityStatValue stat : this.values) {
			JsonObject obj = new JsonObject();
			obj.addProperty("Value", stat.get());
			JsonObject mods = new JsonObject();
			stat.getModifiers().forEach((key, modifier) -> {
				if (!(modifier instanceof StaticModifier s)) return;
				JsonObject m = new JsonObject();
				m.addProperty("Target", s.getTarget().name());
				m.addProperty("Calculation", s.getCalculationType().name());
				m.addProperty("Amount", s.getAmount());
				mods.add(key, m);
			});
			if (mods.size() > 0) obj.add("Modifiers", mods);
			map.put(stat.getId(), obj);
		}
		return map;
	}

	private void readStats(Map<String, JsonObject> map) {
		for (EntityStatValue stat : this.values) {
			JsonObject obj = map.get(stat.getId());
			if (obj == null) continue;
			if (obj.has("Modifiers")) {
				for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("Modifiers").entrySet()) {
					JsonObject m = e.getValue().getAsJsonObject();
					stat.putModifier(e.getKey(), new StaticModifier(
							Modifier.ModifierTarget.valueOf(m.get("Target").getAsString()),
							StaticModifier.CalculationType.valueOf(m.get("Calculation").getAsString()),
							m.get("Amount").getAsFloat()));
				}
			}
			if (obj.has("Value")) stat.restore(obj.get("Value").getAsFloat());
		}
	}

	@Override
	public EntityStatMap clone() {
		EntityStatMap copy = new EntityStatMap();
		for (int i = 0; i < this.values.length; i++) copy.values[i] = this.values[i].copy();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("EntityStatMap[");
		for (int i = 0; i < this.values.length; i++) sb.append(i == 0 ? "" : ", ").append(this.values[i]);
		return sb.append(']').toString();
	}
}
