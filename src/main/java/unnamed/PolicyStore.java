/*
 * Holds the firewall's per-app policy state in static volatile fields, loads it from the "policy"
 * SharedPreferences file, saves changes back as JSON text or string sets, and decides whether a
 * connection is blocked. initialize fills the state fields once and must run before any method
 * that touches prefs. restoreState swaps in a validated snapshot of the kind exportState produces.
 * evaluateConnection reads the shared fields in a fixed order: per-app mask, IP and domain rules,
 * temporary overrides, network-type policies, blockAll, unknown owners and the new-app policy. It
 * returns a RuleDecision holding a two-bit mask and a reason string. Mutators replace whole
 * collections instead of editing them, so a reader of a volatile field sees either the old or the
 * new value.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The synchronized instance methods (restoreState, initialize, pruneExpired, setBlockAll) lock the
 * instance they are called on, normally INSTANCE. evaluateConnection and every static method take
 * no lock and rely on the volatile fields being replaced whole.
 */
public final class PolicyStore {

    public static final PolicyStore INSTANCE = new PolicyStore();

    /**
     * Callbacks run by notifyListeners. The copy-on-write list lets callbacks be added or removed
     * while a notification is iterating, and each pass works on a snapshot of the list.
     */
    public static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Runs each listener on the calling thread, in list order. In this class, restoreState and
     * setBlockAll call it after their new values are assigned and their writes queued.
     */
    public static void notifyListeners() {
        for (Listener listener : listeners) {
            listener.invoke();
        }
    }

    /**
     * A single background thread for the repeating task that initialize schedules; cleanupStarted
     * keeps it from being scheduled twice.
     */
    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new JournalThreadFactory((byte) 1));
    public static volatile boolean cleanupStarted;
    /**
     * Null until initialize runs. Every method here that saves or reads preferences dereferences
     * it, so initialize has to be called first.
     */
    public static SharedPreferences prefs;
    /**
     * Maps a package name to a block mask. The reason labels in evaluateConnection read 1 as
     * outbound, 2 as inbound and 3 as both.
     */
    public static volatile Map<String, Integer> appMasks = EmptyMapHolder.EMPTY;
    /**
     * Packages in this set skip the new-app policy in evaluateConnection.
     */
    public static volatile Set seenApps = EmptySetHolder.EMPTY;
    /**
     * Persistent rules as parsed. rulesByKey has to be rebuilt with groupRulesByKey whenever this
     * list is replaced, as initialize, restoreState, pruneExpired and saveRules do.
     */
    public static volatile List<FirewallRule> rules = Constants.EMPTY;
    /**
     * An index from rule key to a RuleSet built from rules; evaluateConnection looks it up by
     * package name.
     */
    public static volatile Map rulesByKey = EmptyMapHolder.EMPTY;
    /**
     * Maps a package name to NetworkPolicies; a package without an entry reads as all INHERIT
     * through getNetworkPolicy.
     */
    public static volatile Map networkPolicies = EmptyMapHolder.EMPTY;
    public static volatile NewAppPolicy newAppPolicy = NewAppPolicy.ALLOW_NEW_APPS;
    public static volatile boolean blockAll;
    /**
     * Maps a package name to a TemporaryRule whose ALLOW or BLOCK action overrides the network
     * policies and later checks until expiresAt.
     */
    public static volatile Map temporaryRules = EmptyMapHolder.EMPTY;
    public static volatile Map profiles = EmptyMapHolder.EMPTY;
    /**
     * Loaded from preferences in initialize; nothing else in this class reads it.
     */
    public static volatile String activeProfile;

    /**
     * An unknown package gets 0, meaning no app-level block.
     */
    public static int getAppMask(String pkg) {
        Integer mask = appMasks.get(pkg);
        return mask == null ? 0 : mask.intValue();
    }

    /**
     * Buckets rules by key in first-seen order, then wraps each bucket in a RuleSet. For example,
     * rules r1, r2, r3 with keys a, b, a give {a: [r1, r3], b: [r2]}. An empty list gives an empty
     * map.
     */
    public static LinkedHashMap groupRulesByKey(List rules) {
        LinkedHashMap grouped = new LinkedHashMap();

        Iterator iterator = rules.iterator();
        while (iterator.hasNext()) {
            FirewallRule rule = (FirewallRule) iterator.next();
            String key = rule.key;
            List bucket = (List) grouped.get(key);
            if (bucket == null) {
                bucket = new ArrayList();
                grouped.put(key, bucket);
            }
            bucket.add(rule);
        }

        LinkedHashMap compiled = new LinkedHashMap(HashSupport.capacityFor(grouped.size()));
        for (Map.Entry entry : (Set<Map.Entry>) grouped.entrySet()) {
            // Each bucket becomes one RuleSet, and the key order of the first pass is kept.
            compiled.put(entry.getKey(), new RuleSet((List) entry.getValue()));
        }
        return compiled;
    }

    /**
     * A missing key reads as "INHERIT", and a name that is not a RulePolicy constant also falls
     * back to INHERIT, so callers get neither an exception nor null.
     */
    public static RulePolicy readPolicy(JSONObject obj, String name) {
        String value = obj.optString(name, "INHERIT");
        Object result;
        try {
            result = RulePolicy.valueOf(value);
        } catch (Throwable th) {
            result = new BindFailure(th);
        }
        return (RulePolicy) (result instanceof BindFailure ? RulePolicy.INHERIT : result);
    }

    /**
     * Returns the stored profiles as a name-to-value map in JSON key order. Null input is read as
     * an empty object, and malformed JSON makes the whole result an empty map.
     */
    public static Map parseProfiles(String value) {
        Object result;
        try {
            JSONObject obj = new JSONObject(value == null ? "{}" : value);
            Iterator<String> iterator = obj.keys();
            IteratorSequence keys = SequenceSupport.asSequence(iterator);
            LinkedHashMap map = new LinkedHashMap();
            result = map;
            for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext();) {
                Object key = keyIterator.next();
                map.put(key, obj.getString((String) key));
            }
        } catch (Throwable th) {
            result = new BindFailure(th);
        }
        return (Map) (result instanceof BindFailure ? EmptyMapHolder.EMPTY : result);
    }

    /**
     * Tolerant loader used by initialize. Null or empty text gives the empty list. An entry whose
     * type names no RuleTarget is dropped, a dir outside 1..3 becomes 3, and an unknown action
     * becomes BLOCK. Any other failure, such as a missing id or type, leaves the loop with an
     * exception and keeps the empty result, so one bad entry loses the whole list.
     */
    public static List parseRules(String value) {
        List result = Constants.EMPTY;
        if (value != null && value.length() != 0) {
            try {
                JSONArray arr = new JSONArray(value);
                // Indices are bounded by the smaller of the array length and 5000.
                MatchRange range = HostLabels.until(0, Math.min(arr.length(), 5000));
                ArrayList list = new ArrayList();
                Iterator iterator = range.iterator();
                while (((RangeIterator) iterator).hasMore) {
                    JSONObject obj = arr.getJSONObject(((RangeIterator) iterator).nextInt());

                    // Unknown rule types are skipped instead of failing the whole list
                    EnumValueList targets = RuleTarget.ENTRIES;
                    EnumValueIterator targetIterator = new EnumValueIterator(targets);
                    RuleTarget parsedType = null;
                    while (targetIterator.hasNext()) {
                        RuleTarget candidate = (RuleTarget) targetIterator.next();
                        // Names are compared exactly, so case matters. obj.getString throws when
                        // "type" is missing, which aborts the whole parse.
                        if (Objects.equals(candidate.name(), obj.getString("type"))) {
                            parsedType = candidate;
                            break;
                        }
                    }

                    FirewallRule rule = null;
                    if (parsedType != null) {
                        int dir = obj.optInt("dir", 3);
                        // dir is a two-bit direction set. Zero, negative values and values of 4 or
                        // more fall back to 3; for example dir 5 becomes 3, while dir 2 stays 2.
                        int direction = (1 <= dir && dir < 4) ? dir : 3;

                        Object action;
                        try {
                            String actionName = obj.optString("action", "BLOCK");
                            action = RulePolicy.valueOf(actionName);
                        } catch (Throwable th) {
                            action = new BindFailure(th);
                        }
                        if (action instanceof BindFailure) {
                            // An action string that is not a RulePolicy name defaults to BLOCK,
                            // the same default a missing action gets.
                            action = RulePolicy.BLOCK;
                        }
                        RulePolicy actualAction = (RulePolicy) action;

                        // path defaults to an empty string, priority to 0 and expiresAt to 0.
                        // activeRulesFor and pruneExpired treat expiresAt 0 as never expiring.
                        rule = new FirewallRule(
                                Objects.requireNonNull(obj.getString("id")),
                                Objects.requireNonNull(obj.getString("key")),
                                parsedType,
                                Objects.requireNonNull(obj.getString("value")),
                                Objects.requireNonNull(obj.optString("path", "")),
                                direction,
                                obj.optInt("priority", 0),
                                obj.optLong("expiresAt", 0L),
                                actualAction
                        );
                    }
                    if (rule != null) {
                        list.add(rule);
                    }
                }
                // Assigned only after every entry parsed, so an exception keeps the EMPTY default
                // instead of a partial list.
                result = list;
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Returns the stored policies, or a fresh all-INHERIT set that is not stored.
     * evaluateConnection drops INHERIT entries when it combines policies, so an app with no entry
     * adds no network-type restriction.
     */
    public static NetworkPolicies getNetworkPolicy(String packageName) {
        NetworkPolicies policies = (NetworkPolicies) networkPolicies.get((String) packageName);

        return policies != null ? policies : new NetworkPolicies(RulePolicy.INHERIT, RulePolicy.INHERIT, RulePolicy.INHERIT, RulePolicy.INHERIT, RulePolicy.INHERIT, RulePolicy.INHERIT, RulePolicy.INHERIT);
    }

    /**
     * Strict parser used by restoreState. A null array gives an empty list. An unknown type, a dir
     * outside 1..3, a missing id, key or value, or malformed JSON makes it return null, which
     * restoreState treats as failure. Only an unrecognised action is forgiven, and it becomes
     * BLOCK.
     */
    public static List parseRulesArray(JSONArray arr) {
        List list = null;
        try {
            if (arr == null) {
                list = Constants.EMPTY;
            } else {
                MatchRange range = HostLabels.until(0, Math.min(arr.length(), 5000));
                // Presized from the range, with one slot for each entry read.
                ArrayList result = new ArrayList(CollectionSizes.sizeOf(range));
                Iterator iterator = range.iterator();
                while (((RangeIterator) iterator).hasMore) {
                    int idx = ((RangeIterator) iterator).nextInt();
                    JSONObject obj = arr.getJSONObject(idx);
                    String typeString = obj.getString("type");

                    // valueOf throws IllegalArgumentException for an unknown name; the outer catch
                    // turns that into a null return.
                    RuleTarget parsedType = RuleTarget.valueOf(typeString);

                    int dir = obj.optInt("dir", 3);
                    // Unlike parseRules, an out-of-range dir here rejects the whole import instead
                    // of becoming 3.
                    if (1 > dir || dir >= 4) {
                        throw new IllegalArgumentException();
                    }
                    int direction = dir;

                    Object action;
                    try {
                        String actionName = obj.optString("action", "BLOCK");
                        action = RulePolicy.valueOf(actionName);
                    } catch (Throwable th) {
                        action = new BindFailure(th);
                    }
                    if (action instanceof BindFailure) {
                        action = RulePolicy.BLOCK;
                    }
                    RulePolicy actualAction = (RulePolicy) action;

                    result.add(new FirewallRule(
                            Objects.requireNonNull(obj.getString("id")),
                            Objects.requireNonNull(obj.getString("key")),
                            parsedType,
                            Objects.requireNonNull(obj.getString("value")),
                            Objects.requireNonNull(obj.optString("path", "")),
                            direction,
                            obj.optInt("priority", 0),
                            obj.optLong("expiresAt", 0L),
                            actualAction
                    ));
                }
                list = result;
            }
        } catch (Exception ex) {
        }
        // Null only when some entry failed, which is the signal restoreState checks.
        return list;
    }

    /**
     * Serialises profiles as a flat JSON object of name to value; rethrow passes any JSON
     * exception on unchecked.
     */
    public static String exportProfiles() {
        try {
            JSONObject obj = new JSONObject();
            Iterator iterator = profiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                obj.put((String) entry.getKey(), entry.getValue());
            }
            return obj.toString();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Returns the rules for one key that are still in force when called. expiresAt 0 never
     * expires; any other rule is dropped once expiresAt is at or before now, so expiresAt 1000
     * with now 1000 is dropped.
     */
    public static ArrayList activeRulesFor(String key) {
        ArrayList result = new ArrayList();
        for (FirewallRule rule : rules) {
            if (Objects.equals(rule.key, key)) {
                long expiresAt = rule.expiresAt;
                if (expiresAt > 0L && expiresAt <= System.currentTimeMillis()) {
                    continue;
                }
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * The field names written here are the keys parseRules and parseRulesArray read, so the array
     * round-trips through either parser.
     */
    public static JSONArray rulesToJson() {
        try {
            JSONArray arr = new JSONArray();
            Iterator iterator = rules.iterator();
            while (iterator.hasNext()) {
                FirewallRule rule = (FirewallRule) iterator.next();
                arr.put(new JSONObject()
                        .put("id", rule.id)
                        .put("key", rule.key)
                        .put("type", rule.type.name())
                        .put("value", rule.value)
                        .put("path", rule.path)
                        .put("dir", rule.dir)
                        .put("priority", rule.priority)
                        .put("expiresAt", rule.expiresAt)
                        .put("action", rule.action.name()));
            }
            return arr;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Writes the in-memory networkPolicies map under "network_policies", storing each of the seven
     * policies by constant name. apply queues the write without waiting for the disk.
     */
    public static void saveNetworkPolicies() {
        try {
            JSONObject obj = new JSONObject();
            Iterator iterator = networkPolicies.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                NetworkPolicies value = (NetworkPolicies) entry.getValue();
                obj.put(key, new JSONObject()
                        .put("wifi", value.wifi.name())
                        .put("cellular", value.cellular.name())
                        .put("roaming", value.roaming.name())
                        .put("metered", value.metered.name())
                        .put("lan", value.lan.name())
                        .put("internet", value.internet.name())
                        .put("unknownNetwork", value.unknownNetwork.name()));
            }
            prefs.edit().putString("network_policies", obj.toString()).apply();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Stores the current profiles map as the JSON that exportProfiles produces.
     */
    public static void saveProfiles() {
        prefs.edit().putString("profiles", exportProfiles()).apply();
    }

    /**
     * Rebuilds rulesByKey from rules before writing, so a caller that replaces rules and then
     * calls this keeps the index in step. It does not notify listeners.
     */
    public static void saveRules() {
        try {
            rulesByKey = groupRulesByKey(rules);
            JSONArray arr = new JSONArray();
            Iterator iterator = rules.iterator();
            while (iterator.hasNext()) {
                FirewallRule rule = (FirewallRule) iterator.next();
                arr.put(new JSONObject()
                        .put("id", rule.id)
                        .put("key", rule.key)
                        .put("type", rule.type.name())
                        .put("value", rule.value)
                        .put("path", rule.path)
                        .put("dir", rule.dir)
                        .put("priority", rule.priority)
                        .put("expiresAt", rule.expiresAt)
                        .put("action", rule.action.name()));
            }
            prefs.edit().putString("rules", arr.toString()).apply();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Gives the temporary rules as an object keyed by package, each value holding the action name
     * and expiresAt. This is the shape stored under "temporary".
     */
    public static JSONObject temporaryRulesToJson() {
        try {
            JSONObject obj = new JSONObject();
            Iterator iterator = temporaryRules.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                obj.put((String) entry.getKey(), new JSONObject()
                        .put("action", ((TemporaryRule) entry.getValue()).action.name())
                        .put("expiresAt", ((TemporaryRule) entry.getValue()).expiresAt));
            }
            return obj;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Builds the snapshot restoreState accepts: schemaVersion 1, a timestamp, masks as
     * "package|mask" strings, newAppPolicy, blockAll, and the rules and temporary rules from
     * memory. Network policies are copied from the stored "network_policies" preference, not from
     * the in-memory map. Profiles are included only when asked.
     */
    public static String exportState(boolean includeProfiles) {
        try {
            JSONObject json = new JSONObject()
                    .put("schemaVersion", 1)
                    .put("exportedAt", System.currentTimeMillis());
            Map<String, Integer> map = appMasks;
            ArrayList list = new ArrayList(map.size());
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                // For example, package pkg with mask 3 becomes "pkg|3", the form that restoreState
                // and initialize split at the pipe.
                list.add(entry.getKey() + "|" + entry.getValue());
            }
            json.put("appMasks", new JSONArray(list));
            json.put("newAppPolicy", newAppPolicy.name());
            json.put("blockAll", blockAll);
            json.put("rules", rulesToJson());
            String policies = prefs.getString("network_policies", "{}");
            // A null stored value falls back to "{}". Stored text that is not valid JSON throws
            // here and is rethrown unchecked.
            json.put("networkPolicies", new JSONObject(policies != null ? policies : "{}"));
            json.put("temporary", temporaryRulesToJson());
            if (includeProfiles) {
                JSONObject profilesJson = new JSONObject();
                for (Map.Entry entry : (Set<Map.Entry>) profiles.entrySet()) {
                    String name = (String) entry.getKey();
                    String profile = (String) entry.getValue();
                    profilesJson.put(name, profile);
                }
                json.put("profiles", profilesJson);
            }
            return json.toString();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Decides one connection for the owning app and returns a two-bit mask with its reason; the
     * first step that decides wins, in the order traced below. The LAN test recognises 4-byte IPv4
     * and 16-byte IPv6 addresses, and any other length counts as internet.
     */
    public final RuleDecision evaluateConnection(ConnectionOwner owner, byte[] ipBytes, List<String> domainNames, ConnectionRequest req) {
        RulePolicy detailedPolicy;

        // Drops expired rules first so they cannot match. This takes the instance lock on every
        // call and may write preferences.
        pruneExpired(System.currentTimeMillis());
        int mask = getAppMask(owner.getPackageName());
        // An app mask of 1, 2 or 3 gets its own reason. A mask of 0 starts with an empty reason
        // that later steps may fill.
        String reason = mask == 1 ? "APP_OUT_BLOCKED" : (mask == 2 ? "APP_IN_BLOCKED" : (mask == 3 ? "APP_BLOCKED" : ""));

        // Rules are indexed by key and looked up by package name, so only rules whose key equals
        // this package apply.
        RuleSet ruleSet = (RuleSet) rulesByKey.get(owner.getPackageName());
        if (ruleSet != null) {
            int ipMask = 0;

            ArrayList<RuleMatch> targetRules = new ArrayList<>();

            for (RuleMatch rule : ruleSet.rules) {
                if (rule.matcher.matches(ipBytes)) {
                    targetRules.add(rule);
                }
            }

            // Only the matching rules with the highest priority contribute their flags
            RuleMatch bestMatch = null;
            boolean first = true;
            // Finds the highest priority among the matching rules. On a tie the earlier rule stays
            // best, which makes no difference because all tied rules are OR-ed below.
            for (RuleMatch element : targetRules) {
                if (first) {
                    first = false;
                    bestMatch = element;
                    continue;
                }
                boolean greaterThan = bestMatch.priority.compareTo(element.priority) < 0;
                if (greaterThan) {
                    bestMatch = element;
                }
            }
            Integer largestPriority = bestMatch != null ? bestMatch.priority : null;

            if (largestPriority != null) {
                int highestPriority = largestPriority;
                ArrayList<RuleMatch> highestRules = new ArrayList<>();

                // Scans all rules again and keeps those that match and carry the top priority. For
                // example, matching rules (priority 5, flags 1), (priority 5, flags 2) and
                // (priority 2, flags 3) give ipMask 3 from the two priority-5 rules, and the lower
                // rule is ignored.
                for (RuleMatch element : ruleSet.rules) {
                    if (element.priority == highestPriority && element.matcher.matches(ipBytes)) {
                        highestRules.add(element);
                    }
                }

                for (RuleMatch element : highestRules) {
                    ipMask |= element.flags;
                }
            } else {
                ipMask = 0;
            }
            // IP rule flags are OR-ed into the app mask. The reason becomes RULE_IP only if the
            // app mask had not already set one.
            if (ipMask != 0) {
                mask |= ipMask;
                if (reason.length() == 0) {
                    reason = "RULE_IP";
                }
            }

            // A direction is blocked by domain only if every domain name blocks it
            if (!domainNames.isEmpty()) {
                // dir starts with both bits set and is AND-ed with each name's result. For
                // example, names returning 3 and 1 leave 1, and any name returning 0 clears it.
                int dir = 3;
                for (String domain : domainNames) {
                    dir &= ruleSet.matchDomain(domain);
                }
                if (dir != 0) {
                    mask |= dir;
                    if (reason.length() == 0) {
                        reason = "RULE_DOMAIN";
                    }
                }
            }
        }


        // Once the app mask or the rules block both directions, no later step can change the
        // outcome, not even a temporary ALLOW.
        if (mask == 3) {
            return new RuleDecision(mask, reason);
        }

        String pkgName = owner.getPackageName();
        TemporaryRule temp = (TemporaryRule) temporaryRules.get(pkgName);
        // A temporary rule whose expiresAt is positive and at or before now is ignored, as if it
        // were absent.
        TemporaryRule temporaryRule = (temp != null && temp.expiresAt > 0L && temp.expiresAt <= System.currentTimeMillis()) ? null : temp;

        RulePolicy tempAction = temporaryRule != null ? temporaryRule.action : null;

        // A temporary BLOCK or ALLOW overrides a partial mask and every later step; for example,
        // mask 1 with a temporary ALLOW returns 0.
        if (tempAction == RulePolicy.BLOCK) {
            return new RuleDecision(3, "TEMPORARY_BLOCK");
        }
        if (tempAction == RulePolicy.ALLOW) {
            return new RuleDecision(0, "TEMPORARY_ALLOW");
        }

        NetworkPolicies netPolicy = getNetworkPolicy(owner.getPackageName());
        // Collects every network policy that applies to this request. Several can apply at once,
        // for example roaming, cellular, metered, and then LAN or internet.
        ListBuffer policies = HostLabels.newMutableList();

        if (req.roaming) {
            policies.add(netPolicy.roaming);
        }

        TransportType transport = req.networkType;
        // No network and OTHER both use the unknownNetwork policy. ETHERNET adds no network-type
        // policy at all.
        if (transport == TransportType.NONE) {
            policies.add(netPolicy.unknownNetwork);
        } else if (transport == TransportType.WIFI) {
            policies.add(netPolicy.wifi);
        } else if (transport == TransportType.CELLULAR) {
            policies.add(netPolicy.cellular);
        } else if (transport == TransportType.OTHER) {
            policies.add(netPolicy.unknownNetwork);
        }
        if (req.metered) {
            policies.add(netPolicy.metered);
        }


        boolean isPrivate = false;
        if (ipBytes.length == 4) {
            int b1 = ipBytes[0] & 0xFF;
            int b2 = ipBytes[1] & 0xFF;

            isPrivate = b1 == 10 || b1 == 127 || b1 == 169 && b2 == 254 || b1 == 192 && b2 == 168 || b1 == 172 && 16 <= b2 && b2 < 32;
        } else if (ipBytes.length == 16) {
            // The IPv6 unspecified address :: (all bytes zero) counts as private.
            boolean allZero = true;
            for (byte element : ipBytes) {
                if (element != 0) {
                    allZero = false;
                    break;
                }
            }

            if (allZero) {
                isPrivate = true;
            } else {
                // All bytes but the last, to recognise the loopback address ::1
                int count = ipBytes.length - 1;
                if (count < 0) {
                    count = 0;
                }
                if (count < 0) {
                    ErrorText.failNegativeCount("Requested element count ", count, " is less than zero.");
                    return null;
                }
                // prefix receives the first count bytes as boxed values. With 16-byte input count
                // is 15, so the general copy branch runs.
                Collection prefix = Constants.EMPTY;
                if (count != 0) {
                    if (count >= ipBytes.length) {
                        int length = ipBytes.length;
                        if (length != 0) {
                            if (length != 1) {
                                ArrayList bytes = new ArrayList(ipBytes.length);
                                prefix = bytes;
                                for (byte element : ipBytes) {
                                    bytes.add(Byte.valueOf(element));
                                }
                            } else {
                                prefix = HostLabels.listOf(ipBytes[0]);
                            }
                        }
                    } else if (count != 1) {
                        ArrayList bytes = new ArrayList(count);
                        prefix = bytes;
                        int taken = 0;
                        for (byte element : ipBytes) {
                            bytes.add(Byte.valueOf(element));
                            taken++;
                            if (taken == count) {
                                break;
                            }
                        }
                    } else {
                        prefix = HostLabels.listOf(ipBytes[0]);
                    }
                }

                // An empty prefix counts as all zero.
                boolean prefixZero = true;
                if (!prefix.isEmpty()) {
                    Iterator prefixIterator = prefix.iterator();
                    while (prefixIterator.hasNext()) {
                        boolean isNotZero = (((Number) prefixIterator.next()).byteValue() != 0);
                        if (isNotZero) {
                            prefixZero = false;
                            break;
                        }
                    }
                }

                boolean isLoopback = false;
                if (prefixZero) {
                    if (ipBytes.length == 0) {
                        throw new NoSuchElementException("Array is empty.");
                    }
                    // ::1 is recognised when the first 15 bytes are zero and the last byte is 1.
                    isLoopback = ipBytes[ipBytes.length - 1] == 1;
                }

                // fc00::/7 unique local or fe80::/10 link local
                boolean isUniqueLocal = ((ipBytes[0] & 0xFE) == 252) || ((ipBytes[0] & 0xFF) == 254 && (ipBytes[1] & 0xC0) == 128);

                // For example, fe80::1 starts with 0xFE 0x80, and 0x80 & 0xC0 is 0x80, so it is
                // link local. fd12:: has 0xFD & 0xFE equal to 0xFC, so it is unique local.
                isPrivate = isLoopback || isUniqueLocal;
            }
        }
        // Exactly one of lan or internet is always added, so every request carries at least this
        // policy.
        RulePolicy networkPolicy = isPrivate ? netPolicy.lan : netPolicy.internet;
        policies.add(networkPolicy);

        ListBuffer builtPolicies = HostLabels.buildList(policies);

        // INHERIT entries are dropped so they never outrank an explicit choice.
        ArrayList combinedList = new ArrayList();

        ListIterator overrideIterator = builtPolicies.listIterator(0);
        while (overrideIterator.hasNext()) {
            Object element = overrideIterator.next();
            if (((RulePolicy) element) != RulePolicy.INHERIT) {
                combinedList.add(element);
            }
        }

        // The most restrictive policy wins: BLOCK over ASK over ALLOW. For example, wifi ALLOW
        // with metered BLOCK yields BLOCK and the reason POLICY_NETWORK. If only INHERIT values
        // were collected, the result is INHERIT.
        if (combinedList.contains(RulePolicy.BLOCK)) {
            detailedPolicy = RulePolicy.BLOCK;
        } else if (combinedList.contains(RulePolicy.ASK)) {
            detailedPolicy = RulePolicy.ASK;
        } else if (combinedList.contains(RulePolicy.ALLOW)) {
            detailedPolicy = RulePolicy.ALLOW;
        } else {
            detailedPolicy = RulePolicy.INHERIT;
        }

        if (detailedPolicy == RulePolicy.BLOCK) {
            return new RuleDecision(3, "POLICY_NETWORK");
        }
        // ASK also blocks both directions at this layer, with its own reason.
        if (detailedPolicy == RulePolicy.ASK) {
            return new RuleDecision(3, "POLICY_ASK");
        }
        // System-owned connections skip blockAll, the unknown-owner block and the new-app policy;
        // only rule and app-mask blocks apply to them.
        if (owner.ownerType == OwnerType.SYSTEM) {
            return new RuleDecision(mask, mask == 0 ? "SYSTEM_EXCEPTION" : reason);
        }
        // blockAll applies to every non-system owner after the network policies and before the
        // masks, so its reason hides a partial mask.
        if (blockAll) {
            return new RuleDecision(3, "BLOCK_ALL");
        }
        // A partial mask of 1 or 2 from the app or its rules is returned with its reason.
        if (mask != 0) {
            return new RuleDecision(mask, reason);
        }
        // Owners of type UNKNOWN are blocked both ways when nothing above has decided.
        if (owner.ownerType == OwnerType.UNKNOWN) {
            return new RuleDecision(3, "UID_UNKNOWN_BLOCK");
        }
        // The new-app policy applies only to apps not yet seen and only when the network policies
        // did not explicitly allow. Ask blocks both directions.
        if (!seenApps.contains(owner.getPackageName()) && detailedPolicy != RulePolicy.ALLOW) {
            NewAppPolicy action = newAppPolicy;
            if (action == NewAppPolicy.ALLOW_NEW_APPS) {
                return new RuleDecision(0, "DEFAULT_ALLOW");
            }
            if (action == NewAppPolicy.BLOCK_NEW_APPS) {
                return new RuleDecision(3, "NEW_APP_BLOCK");
            }
            if (action == NewAppPolicy.ASK_NEW_APPS) {
                return new RuleDecision(3, "NEW_APP_ASK");
            }
            // Thrown for any newAppPolicy value that the three checks above do not match.
            throw new UnreachableEnumException();
        }
        // Seen apps are allowed, and so are unseen apps whose network policy resolved to ALLOW.
        return new RuleDecision(0, "DEFAULT_ALLOW");
    }

    /**
     * Validates an exported snapshot in full before touching any field, so a false return leaves
     * the state and the preferences unchanged. On success it replaces the masks, rules, policy,
     * blockAll, network policies and temporary rules. It replaces profiles only when the snapshot
     * has them, writes every key in one apply and notifies listeners.
     */
    public final synchronized boolean restoreState(String json) {
        Object parsed;
        try {
            parsed = new JSONObject(json);
        } catch (Throwable th) {
            parsed = new BindFailure(th);
        }
        // Malformed JSON returns false instead of throwing.
        JSONObject obj = (JSONObject) (parsed instanceof BindFailure ? null : parsed);

        if (obj == null) {
            return false;
        }

        // Only schemaVersion 1, the value exportState writes, is accepted. A missing field reads
        // as -1.
        if (obj.optInt("schemaVersion", -1) != 1) {
            return false;
        }

        // A missing "rules" array gives an empty list, so restoring such a snapshot clears all
        // rules. Null means an entry failed strict parsing.
        List parsedRules = parseRulesArray(obj.optJSONArray("rules"));
        if (parsedRules == null) {
            return false;
        }
        if (parsedRules.size() > 5000) {
            return false;
        }

        JSONArray arr = obj.optJSONArray("appMasks");
        if (arr == null) {
            arr = new JSONArray();
        }

        HashMap<String, Integer> parsedMasks = new HashMap<>();
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            String str = arr.optString(i);
            int pipe = StringSplitter.indexOf(str, '|');
            Integer maskValue = StringSplitter.toIntOrNull(str.substring(pipe + 1));

            // pipe has to be above 0 so the package part is non-empty. One bad entry rejects the
            // whole snapshot, whereas initialize skips such entries.
            if (pipe <= 0 || maskValue == null) {
                return false;
            }

            // The mask has to lie between 1 and the last value of the 1-to-3 range, so 0 is
            // rejected.
            int maxMask = new MatchRange(1, 3, 1).last;
            int value = maskValue.intValue();
            if (value < 1 || value > maxMask) {
                return false;
            }

            // If a package repeats, the last entry's mask is kept.
            parsedMasks.put(str.substring(0, pipe), maskValue);
        }

        Object policyResult;
        try {
            // newAppPolicy is required. A missing field reads as "", which names no constant, so
            // the snapshot is rejected.
            String policyName = obj.optString("newAppPolicy");
            policyResult = NewAppPolicy.valueOf(policyName);
        } catch (Throwable th) {
            policyResult = new BindFailure(th);
        }
        NewAppPolicy parsedPolicy = (NewAppPolicy) (policyResult instanceof BindFailure ? null : policyResult);

        if (parsedPolicy == null) {
            return false;
        }

        JSONObject networkObj = obj.optJSONObject("networkPolicies");
        // A missing network object restores as empty, which clears every per-app network policy.
        if (networkObj == null) {
            networkObj = new JSONObject();
        }

        appMasks = parsedMasks;
        rules = parsedRules;
        rulesByKey = groupRulesByKey(rules);
        newAppPolicy = parsedPolicy;
        blockAll = obj.optBoolean("blockAll", false);
        networkPolicies = parseNetworkPolicies(networkObj.toString());

        JSONObject tempObj = obj.optJSONObject("temporary");
        // A missing "temporary" object is parsed as "{}", so the temporary rules are cleared, not
        // kept.
        temporaryRules = parseTemporaryRules(tempObj != null ? tempObj.toString() : null);
        JSONObject profilesObj = obj.optJSONObject("profiles");
        // Profiles stay as they are when the snapshot has none, for example one exported with
        // includeProfiles false.
        if (profilesObj != null) {
            profiles = parseProfiles(profilesObj.toString());
        }

        // All restored keys go into one editor. Network policies are stored as the snapshot's own
        // JSON text, and masks as a string set in the "package|mask" form that initialize reads.
        SharedPreferences.Editor editor = prefs.edit();
        Map masks = appMasks;
        ArrayList maskStrings = new ArrayList(masks.size());
        Iterator maskIterator = masks.entrySet().iterator();
        while (maskIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) maskIterator.next();
            maskStrings.add(entry.getKey() + "|" + entry.getValue());
        }
        editor.putStringSet("app_masks", CollectionUtils.toSet(maskStrings))
                .putString("rules", rulesToJson().toString())
                .putString("network_policies", networkObj.toString())
                .putString("new_app_policy", newAppPolicy.name())
                .putBoolean("block_all", blockAll)
                .putString("temporary", temporaryRulesToJson().toString())
                .putString("profiles", exportProfiles())
                .apply();

        notifyListeners();
        return true;
    }

    /**
     * Loads the stored fields once per process; later calls return at once because prefs is
     * already set. The lock keeps two concurrent callers from both loading.
     */
    public final synchronized void initialize(ContextWrapper context) {
        if (prefs != null) {
            return;
        }
        // Uses the application context, so the preferences are not tied to the context passed in.
        Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("policy", Context.MODE_PRIVATE);

        HashMap<String, Integer> masks = new HashMap<>();
        Set emptyApps = EmptySetHolder.EMPTY;
        Set storedApps = prefs.getStringSet("app_masks", emptyApps);
        Iterator appIterator = storedApps != null ? storedApps.iterator() : emptyApps.iterator();
        while (appIterator.hasNext()) {
            String entry = (String) appIterator.next();
            int split = StringSplitter.indexOf(entry, '|');
            Integer mask = StringSplitter.toIntOrNull(entry.substring(split + 1));

            // Entries with no package before the pipe, a non-number after it, or a mask outside
            // the range are skipped silently, whereas restoreState rejects them.
            if (split > 0 && mask != null) {
                int maxMask = new MatchRange(1, 3, 1).last;
                int value = mask.intValue();
                if (value >= 1 && value <= maxMask) {
                    masks.put(entry.substring(0, split), mask);
                }
            }
        }
        Set emptyBlocked = EmptySetHolder.EMPTY;
        // Each package in "blocked_apps" is forced to mask 3. This overrides any app_masks value
        // for that package, because this loop runs afterwards.
        Set storedBlocked = prefs.getStringSet("blocked_apps", emptyBlocked);
        Iterator blockedIterator = storedBlocked != null ? storedBlocked.iterator() : emptyBlocked.iterator();
        while (blockedIterator.hasNext()) {
            masks.put((String) blockedIterator.next(), 3);
        }
        appMasks = masks;

        Set emptySeen = EmptySetHolder.EMPTY;
        Set storedSeen = prefs.getStringSet("seen", emptySeen);
        seenApps = CollectionUtils.toSet(storedSeen != null ? storedSeen : emptySeen);

        blockAll = prefs.getBoolean("block_all", false);

        // Tolerant parse, so bad stored rules become an empty list instead of failing start-up.
        rules = parseRules(prefs.getString("rules", null));
        rulesByKey = groupRulesByKey(rules);
        networkPolicies = parseNetworkPolicies(prefs.getString("network_policies", null));

        // A missing or unrecognised stored name falls back to ALLOW_NEW_APPS.
        String storedPolicy = prefs.getString("new_app_policy", "ALLOW_NEW_APPS");
        NewAppPolicy parsedPolicy;
        if (storedPolicy != null) {
            Object result;
            try {
                result = NewAppPolicy.valueOf(storedPolicy);
            } catch (Throwable th) {
                result = new BindFailure(th);
            }
            parsedPolicy = (NewAppPolicy) (result instanceof BindFailure ? null : result);
            if (parsedPolicy == null) {
                parsedPolicy = NewAppPolicy.ALLOW_NEW_APPS;
            }
        } else {
            parsedPolicy = NewAppPolicy.ALLOW_NEW_APPS;
        }
        newAppPolicy = parsedPolicy;

        temporaryRules = parseTemporaryRules(prefs.getString("temporary", null));
        profiles = parseProfiles(prefs.getString("profiles", null));
        activeProfile = prefs.getString("active_profile", null);
        // The repeating task is scheduled at most once per process. It first runs after one
        // minute, then one minute after each run ends.
        if (!cleanupStarted) {
            cleanupStarted = true;
            scheduler.scheduleWithFixedDelay(new ClearTask((byte) 2), 1L, 1L, TimeUnit.MINUTES);
        }
    }

    /**
     * Null or empty text gives an empty map. Any exception thrown while reading, mapping or
     * filtering the entries makes the whole result empty instead of partial.
     */
    public final Map parseNetworkPolicies(String value) {
        Map result = EmptyMapHolder.EMPTY;
        if (value != null && value.length() != 0) {
            Object parsed;
            try {
                JSONObject obj = new JSONObject(value);
                Iterator<String> iterator = obj.keys();
                IteratorSequence keys = SequenceSupport.asSequence(iterator);
                JsonEntryMapper mapper = new JsonEntryMapper(obj, this, (byte) 1);
                MappedSequence mappedSequence = new MappedSequence(keys, mapper, (byte) 2);
                ByteQueryTask predicate = new ByteQueryTask((byte) 11);
                parsed = HashSupport.toMap(new FilterSequence(mappedSequence, false, predicate));
            } catch (Throwable th) {
                parsed = new BindFailure(th);
            }
            result = (Map) (parsed instanceof BindFailure ? EmptyMapHolder.EMPTY : parsed);
        }
        return result;
    }

    /**
     * Uses the same pipeline as parseNetworkPolicies, with a different mapper mode and a second
     * filter. Null is read as "{}", and any exception returns an empty map.
     */
    public final Map parseTemporaryRules(String value) {
        Object finalValue;
        try {
            JSONObject obj = new JSONObject(value != null ? value : "{}");
            Iterator<String> iterator = obj.keys();
            IteratorSequence keys = SequenceSupport.asSequence(iterator);
            MappedSequence mappedSequence = new MappedSequence(keys, new JsonEntryMapper(obj, this, (byte) 0), (byte) 2);

            FilterSequence filterSequence = new FilterSequence(mappedSequence, false, new ByteQueryTask((byte) 11));
            finalValue = HashSupport.toMap(new FilterSequence(filterSequence, true, new ByteQueryTask((byte) 9)));
        } catch (Throwable th) {
            finalValue = new BindFailure(th);
        }
        return (Map) (finalValue instanceof BindFailure ? EmptyMapHolder.EMPTY : finalValue);
    }

    /**
     * Drops rules whose expiresAt is positive and at or before now, and temporary entries whose
     * expiresAt is not after now, so a temporary entry with expiresAt 0 is removed here. Fields
     * and preferences are written only when a size changed, so a call with nothing expired does no
     * writes.
     */
    public final synchronized void pruneExpired(long now) {
        ArrayList<FirewallRule> keptRules = new ArrayList<>();

        for (FirewallRule rule : rules) {
            boolean expired = rule.expiresAt > 0L && rule.expiresAt <= now;
            if (!expired) {
                keptRules.add(rule);
            }
        }

        LinkedHashMap validTemporary = new LinkedHashMap();
        Iterator tempIterator = temporaryRules.entrySet().iterator();
        while (tempIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) tempIterator.next();
            boolean keep = ((TemporaryRule) entry.getValue()).expiresAt > now;
            if (keep) {
                validTemporary.put(entry.getKey(), entry.getValue());
            }
        }
        // Comparing sizes is enough, because this method only ever removes entries.
        if (keptRules.size() != rules.size() || validTemporary.size() != temporaryRules.size()) {
            rules = keptRules;
            rulesByKey = groupRulesByKey(rules);
            temporaryRules = validTemporary;
            prefs.edit().putString("rules", rulesToJson().toString())
                    .putString("temporary", temporaryRulesToJson().toString()).apply();
        }
    }

    public final synchronized void setBlockAll(boolean blockAll) {
        // The class name is needed because the parameter shadows the static field.
        PolicyStore.blockAll = blockAll;
        prefs.edit().putBoolean("block_all", blockAll).apply();
        notifyListeners();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared RuntimeException return type lets callers write throw rethrow(th), so the
        // compiler sees that the path ends. The method itself always throws and never returns.
        throw (T) thrown;
    }
}
