/*
 * Reads and writes configuration items polymorphically with Gson. The registered Adapter looks up
 * the "type" field in TYPES and deserializes the JSON into that subclass. If the type is not
 * found, it builds an unknown item that keeps a copy of the JSON in raw. On writing, a stored raw
 * object is copied out in place of the fields, so items of unknown type round-trip without loss.
 */
package org.zenrovel.cloud.network.klalb;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * One element of klalb-config.json. The "type" key picks the subclass; an unknown type becomes an
 * {@link UnknownKLALBConfigItem} that keeps its JSON so a save writes it back unchanged.
 */
public class KLALBConfigItem {
	/**
	 * Maps type names to subclasses; an item type missing from this map always loads as an unknown
	 * item.
	 */
	private static final Map<String, Class<? extends KLALBConfigItem>> TYPES = new LinkedHashMap<>();

	static {
		TYPES.put("KLALBController", KLALBControllerConfigItem.class);
		TYPES.put("SocketBridge", SocketBridgeConfigItem.class);
	}

	private String type;

	/** The original JSON of an unknown item; not written by reflection. */
	private transient JsonObject raw;

	public KLALBConfigItem(String type) {
		// Subclasses pass their fixed type name here; it is the field Gson writes as "type".
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Registers the (de)serializer for KLALBConfigItem, so a KLALBConfig reads each element as its
	 * subclass and writes it back with its subclass fields.
	 */
	public static void registerToGsonBuilder(GsonBuilder gb) {
		gb.registerTypeAdapter(KLALBConfigItem.class, new Adapter());
	}

	private static class Adapter implements JsonSerializer<KLALBConfigItem>, JsonDeserializer<KLALBConfigItem> {
		@Override
		public KLALBConfigItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
				throws JsonParseException {
			if (json == null || json.isJsonNull()) {
				return null;
			}
			JsonObject obj = json.getAsJsonObject();
			JsonElement te = obj.get("type");
			// A missing or JSON-null type gives null, which TYPES has no entry for, so such an
			// element becomes an unknown item with a null type.
			String type = te == null || te.isJsonNull() ? null : te.getAsString();
			Class<? extends KLALBConfigItem> c = TYPES.get(type);
			if (c != null) {
				// The adapter is registered for KLALBConfigItem alone, so deserializing as the
				// concrete subclass uses Gson's reflective adapter and does not recurse here.
				return ctx.deserialize(json, c);
			}
			KLALBConfigItem u = new UnknownKLALBConfigItem(type);
			// The deep copy keeps the stored object apart from the parsed tree, so later changes
			// to either leave the other unchanged.
			u.raw = obj.deepCopy();
			return u;
		}

		@Override
		public JsonElement serialize(KLALBConfigItem src, Type typeOfSrc, JsonSerializationContext ctx) {
			if (src.raw != null) {
				return src.raw.deepCopy();
			}
			// Serializing by the runtime class writes the subclass fields, including type, instead
			// of only the base class fields.
			return ctx.serialize(src, src.getClass());
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		KLALBConfigItem other = (KLALBConfigItem) obj;
		// raw takes part in equality, so two unknown items of the same type with different JSON
		// differ; hashCode uses type alone, which stays consistent with this.
		return Objects.equals(type, other.type) && Objects.equals(raw, other.raw);
	}

	@Override
	public String toString() {
		return "KLALBConfigItem [type=" + type + "]";
	}
}
