/*
 * Turns one key of a JSON object into a Pair of that key and a value parsed from the object stored
 * under it, acting as a UnaryFunction. The kind chosen at construction picks the value type, and
 * any failure to read the entry gives null instead of an exception, so callers must drop null
 * results.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Maps a key of a stored JSON object to a Pair of the key and its parsed entry, or null when the
 * entry does not parse. kind 0: a TemporaryRule; kind 1: NetworkPolicies.
 */
public final class JsonEntryMapper implements UnaryFunction {
    public final JSONObject json;
    public final PolicyStore store;
    public final byte kind;

    public JsonEntryMapper(JSONObject json, PolicyStore store, byte kind) {
        this.json = json;
        this.store = store;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object key) {
        // The cast to String, a missing key, a missing field and an unknown policy name all throw,
        // and the catch below turns each of them into null.
        try {
            JSONObject entry = json.getJSONObject((String) key);
            // Any kind other than 0 falls to the default branch and is parsed as network policies.
            switch (kind) {
                case 0:
                    // RulePolicy.valueOf matches constant names exactly, case included, and throws
                    // for any other text.
                    return new Pair(key, new TemporaryRule(RulePolicy.valueOf(entry.getString("action")),
                            entry.getLong("expiresAt")));
                default:
                    return new Pair(key, new NetworkPolicies(PolicyStore.readPolicy(entry, "wifi"),
                            PolicyStore.readPolicy(entry, "cellular"), PolicyStore.readPolicy(entry, "roaming"),
                            PolicyStore.readPolicy(entry, "metered"), PolicyStore.readPolicy(entry, "lan"),
                            PolicyStore.readPolicy(entry, "internet"), PolicyStore.readPolicy(entry, "unknownNetwork")));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
