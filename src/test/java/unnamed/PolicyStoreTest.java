/*
 * Drives PolicyStore's decision in evaluateConnection through its static policy fields, and its
 * persistence through SharedPreferences. Each test starts from freshPolicy, which drops the cached
 * preferences and reinitializes the singleton. It then sets static fields such as appMasks, rules
 * with rulesByKey, temporaryRules and networkPolicies directly, and reads the verdict and reason
 * of the RuleDecision. Verdicts use the same bits as a rule's dir and an app mask, from 0 (allow)
 * to 3. A listener counts change notifications, so tests can check that restoreState and
 * setBlockAll notify once and that failed restores don't notify at all.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PolicyStoreTest {
    /**
     * Network policies treat this address as a non-LAN destination: on Wi-Fi it gets the ASK
     * result, while the LAN address gets the allow.
     */
    static final byte[] PUBLIC_V4 = {93, (byte) 184, (byte) 216, 34};
    /**
     * This is the baseline Wi-Fi request; setting either of the middle flags, as
     * networkPoliciesTakeTheStrictest does, brings a BLOCK network policy into play.
     */
    static final ConnectionRequest WIFI = new ConnectionRequest(TransportType.WIFI, false, false, true);
    final PolicyStore store = PolicyStore.INSTANCE;
    final AtomicInteger notified = new AtomicInteger();
    /**
     * listeners is static, so the counter is added in setUp and removed in tearDown to keep counts
     * from carrying over between tests.
     */
    final Listener counter = notified::incrementAndGet;

    /** PolicyStore loads once per process; forgetting prefs makes it load this test's own. */
    public static SharedPreferences freshPolicy() {
        PolicyStore.prefs = null;
        PolicyStore.INSTANCE.initialize(RuntimeEnvironment.getApplication());
        // The preferences are returned so that callers, including the VPN service test, can edit
        // stored values before a later reload.
        return PolicyStore.prefs;
    }

    static ConnectionOwner app(String pkg) {
        // Uses a fixed uid of 10100 with EXACT attribution, so only the package name varies
        // between calls.
        return new ConnectionOwner(10100, Collections.singletonList(pkg), OwnerType.EXACT);
    }

    static FirewallRule rule(String key, RuleTarget type, String value, String path, int dir, int priority) {
        return new FirewallRule(value + dir + priority, key, type, value, path, dir, priority, 0L, RulePolicy.BLOCK);
    }

    @Before
    public void setUp() {
        freshPolicy();
        PolicyStore.listeners.add(counter);
    }

    @After
    public void tearDown() {
        PolicyStore.listeners.remove(counter);
    }

    private void assertDecision(int verdict, String reason, RuleDecision d) {
        // The reason is checked first, so a failure shows which branch made the decision.
        assertEquals(reason, d.reason);
        assertEquals(verdict, d.verdict);
    }

    private RuleDecision decide(String pkg, byte[] ip, List<String> names, ConnectionRequest req) {
        return store.evaluateConnection(app(pkg), ip, names, req);
    }

    private void setRules(FirewallRule... rules) {
        PolicyStore.rules = Arrays.asList(rules);
        // The grouped index is rebuilt on every change so that it never lags behind rules.
        PolicyStore.rulesByKey = PolicyStore.groupRulesByKey(PolicyStore.rules);
    }

    @Test
    public void appMasksAndRulesDecideFirst() {
        PolicyStore.seenApps = new HashSet<>(Arrays.asList("a", "b"));
        // A seen app with nothing configured is allowed; a mask of 1 then gives verdict 1.
        assertDecision(0, "DEFAULT_ALLOW", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));
        PolicyStore.appMasks = Collections.singletonMap("a", 1);
        assertDecision(1, "APP_OUT_BLOCKED", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));

        // Only the highest-priority IP matches count, and they OR their flags.
        setRules(rule("b", RuleTarget.IP, "93.184.0.0/16", "", 3, 1),
                rule("b", RuleTarget.IP, "93.184.216.34", "", 2, 5),
                rule("b", RuleTarget.IP, "10.0.0.0/8", "", 1, 9));
        assertDecision(2, "RULE_IP", decide("b", PUBLIC_V4, Collections.emptyList(), WIFI));
        setRules(rule("b", RuleTarget.IP, "93.184.216.34", "", 2, 5), rule("b", RuleTarget.IP, "93.0.0.0/8", "", 1, 5));
        // Both rules match at priority 5, so their dirs are ORed: 2 | 1 = 3.
        assertDecision(3, "RULE_IP", decide("b", PUBLIC_V4, Collections.emptyList(), WIFI));
        setRules(rule("b", RuleTarget.IP, "2001:db8::/32", "", 3, 0));
        byte[] v6 = new byte[16];
        v6[0] = 0x20;
        v6[1] = 0x01;
        v6[2] = 0x0d;
        v6[3] = (byte) 0xb8;
        // 2001:0db8:: falls inside the /32 prefix, so CIDR rules match IPv6 addresses as well.
        assertDecision(3, "RULE_IP", decide("b", v6, Collections.emptyList(), WIFI));

        // A direction is blocked by domain only when every name blocks it; rules of other types
        // never answer a domain query.
        setRules(rule("b", RuleTarget.DOMAIN, "example.com", "", 3, 0), rule("b", RuleTarget.DOMAIN, "cdn.net", "", 1, 0),
                rule("b", RuleTarget.URL, "other.org", "", 3, 0));
        assertDecision(1, "RULE_DOMAIN", decide("b", PUBLIC_V4, Arrays.asList("www.example.com", "x.cdn.net"), WIFI));
        assertDecision(3, "RULE_DOMAIN", decide("b", PUBLIC_V4, Collections.singletonList("example.com"), WIFI));
        // badexample.com doesn't match example.com, and other.org has only a URL rule, so neither
        // name blocks anything.
        assertDecision(0, "DEFAULT_ALLOW", decide("b", PUBLIC_V4, Arrays.asList("badexample.com", "other.org"), WIFI));
    }

    @Test
    public void temporaryRulesComeAfterAFullBlock() {
        PolicyStore.seenApps = Collections.singleton("a");
        long later = System.currentTimeMillis() + 60_000;
        PolicyStore.temporaryRules = Collections.singletonMap("a", new TemporaryRule(RulePolicy.BLOCK, later));
        // A future expiry blocks, but an expiry of 1 is long past, so that rule is ignored.
        assertDecision(3, "TEMPORARY_BLOCK", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));
        PolicyStore.temporaryRules = Collections.singletonMap("a", new TemporaryRule(RulePolicy.BLOCK, 1L));
        assertDecision(0, "DEFAULT_ALLOW", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));

        PolicyStore.temporaryRules = Collections.singletonMap("a", new TemporaryRule(RulePolicy.ALLOW, later));
        PolicyStore.blockAll = true;
        // A live temporary ALLOW overrides blockAll, but a full app mask of 3 overrides the
        // temporary allow.
        assertDecision(0, "TEMPORARY_ALLOW", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));
        PolicyStore.appMasks = Collections.singletonMap("a", 3);
        assertDecision(3, "APP_BLOCKED", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));
    }

    @Test
    public void networkPoliciesTakeTheStrictest() {
        PolicyStore.seenApps = Collections.singleton("a");
        RulePolicy I = RulePolicy.INHERIT;
        PolicyStore.networkPolicies = Collections.singletonMap("a",
                new NetworkPolicies(RulePolicy.ALLOW, RulePolicy.ASK, RulePolicy.BLOCK, RulePolicy.BLOCK, I, RulePolicy.ASK, I));
        ConnectionRequest cellular = new ConnectionRequest(TransportType.CELLULAR, false, false, true);
        byte[] lanV4 = {(byte) 192, (byte) 168, 1, 2};
        byte[] ulaV6 = new byte[16];
        ulaV6[0] = (byte) 0xfd;
        // Wi-Fi ALLOW with LAN INHERIT allows; with internet ASK, ASK wins over ALLOW.
        assertDecision(0, "DEFAULT_ALLOW", decide("a", lanV4, Collections.emptyList(), WIFI));
        // The fd-prefixed IPv6 address is classed with the IPv4 LAN address and gets the same
        // allow, not the ASK that PUBLIC_V4 gets.
        assertDecision(0, "DEFAULT_ALLOW", decide("a", ulaV6, Collections.emptyList(), WIFI));
        assertDecision(3, "POLICY_ASK", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));
        assertDecision(3, "POLICY_ASK", decide("a", lanV4, Collections.emptyList(), cellular));
        assertDecision(3, "POLICY_NETWORK", decide("a", lanV4, Collections.emptyList(),
                new ConnectionRequest(TransportType.WIFI, true, false, true)));
        assertDecision(3, "POLICY_NETWORK", decide("a", lanV4, Collections.emptyList(),
                new ConnectionRequest(TransportType.CELLULAR, false, true, true)));
    }

    @Test
    public void systemBlockAllUnknownAndNewApps() {
        ConnectionOwner system = new ConnectionOwner(1000, Collections.singletonList("android"), OwnerType.SYSTEM);
        ConnectionOwner unknown = new ConnectionOwner(-1, Collections.emptyList(), OwnerType.UNKNOWN);
        // SYSTEM owners are excepted even while blockAll is set, and an UNKNOWN owner with uid -1
        // is blocked outright.
        assertDecision(0, "SYSTEM_EXCEPTION", store.evaluateConnection(system, PUBLIC_V4, Collections.emptyList(), WIFI));
        assertDecision(3, "UID_UNKNOWN_BLOCK", store.evaluateConnection(unknown, PUBLIC_V4, Collections.emptyList(), WIFI));
        PolicyStore.blockAll = true;
        assertDecision(0, "SYSTEM_EXCEPTION", store.evaluateConnection(system, PUBLIC_V4, Collections.emptyList(), WIFI));
        assertDecision(3, "BLOCK_ALL", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));
        // blockAll is static and is reset here so the checks that follow see only the new-app
        // policy.
        PolicyStore.blockAll = false;

        PolicyStore.newAppPolicy = NewAppPolicy.BLOCK_NEW_APPS;
        // New-app policies apply only to packages missing from seenApps; once "new" is seen, it
        // falls through to the default allow.
        assertDecision(3, "NEW_APP_BLOCK", decide("new", PUBLIC_V4, Collections.emptyList(), WIFI));
        PolicyStore.newAppPolicy = NewAppPolicy.ASK_NEW_APPS;
        assertDecision(3, "NEW_APP_ASK", decide("new", PUBLIC_V4, Collections.emptyList(), WIFI));
        PolicyStore.seenApps = Collections.singleton("new");
        assertDecision(0, "DEFAULT_ALLOW", decide("new", PUBLIC_V4, Collections.emptyList(), WIFI));
        // An explicit network ALLOW lets an unseen app through.
        RulePolicy I = RulePolicy.INHERIT;
        PolicyStore.networkPolicies = Collections.singletonMap("other",
                new NetworkPolicies(RulePolicy.ALLOW, I, I, I, I, I, I));
        assertDecision(0, "DEFAULT_ALLOW", decide("other", PUBLIC_V4, Collections.emptyList(), WIFI));
    }

    @Test
    public void initializeReadsStoredPolicyLeniently() {
        SharedPreferences prefs = PolicyStore.prefs;
        // Of these masks, b|9 (out of range), |2 (empty key) and c|x (not a number) are dropped,
        // and d's 2 is raised to 3 because d is listed in blocked_apps. The PORT rule is dropped,
        // while the IP rule is kept with dir 7 ending as 3, the unknown action NOPE becoming BLOCK
        // and the missing path becoming an empty string.
        prefs.edit()
                .putStringSet("app_masks", new HashSet<>(Arrays.asList("a|1", "b|9", "|2", "c|x", "d|2")))
                .putStringSet("blocked_apps", Collections.singleton("d"))
                .putStringSet("seen", Collections.singleton("a"))
                .putBoolean("block_all", true)
                .putString("rules", "[{\"id\":\"1\",\"key\":\"a\",\"type\":\"IP\",\"value\":\"10.0.0.1\",\"dir\":7,\"action\":\"NOPE\"},"
                        + "{\"id\":\"2\",\"key\":\"a\",\"type\":\"PORT\",\"value\":\"80\"}]")
                .putString("network_policies", "{\"a\":{\"wifi\":\"BLOCK\",\"lan\":\"bogus\"},\"b\":7}")
                .putString("new_app_policy", "SOMETIMES")
                .putString("temporary", "{\"a\":{\"action\":\"ALLOW\",\"expiresAt\":" + (System.currentTimeMillis() + 60_000)
                        + "},\"b\":{\"action\":\"BLOCK\",\"expiresAt\":5}}")
                .putString("profiles", "{\"work\":\"{}\"}")
                .putString("active_profile", "work")
                .commit();
        // Clearing prefs forces initialize to read the values just committed.
        PolicyStore.prefs = null;
        store.initialize(RuntimeEnvironment.getApplication());

        assertEquals(Map.of("a", 1, "d", 3), PolicyStore.appMasks);
        assertEquals(Collections.singleton("a"), PolicyStore.seenApps);
        assertTrue(PolicyStore.blockAll);
        assertEquals(1, PolicyStore.rules.size());
        FirewallRule r = (FirewallRule) PolicyStore.rules.get(0);
        assertEquals(3, r.dir);
        assertEquals(RulePolicy.BLOCK, r.action);
        assertEquals("", r.path);
        assertTrue(PolicyStore.rulesByKey.containsKey("a"));
        NetworkPolicies a = (NetworkPolicies) PolicyStore.networkPolicies.get("a");
        assertEquals(RulePolicy.BLOCK, a.wifi);
        // The unknown "bogus" value falls back to INHERIT, and b's non-object entry is discarded.
        assertEquals(RulePolicy.INHERIT, a.lan);
        assertFalse(PolicyStore.networkPolicies.containsKey("b"));
        // The unknown policy "SOMETIMES" falls back to allowing new apps.
        assertEquals(NewAppPolicy.ALLOW_NEW_APPS, PolicyStore.newAppPolicy);
        // b's temporary rule expired at 5 and is not loaded.
        assertEquals(Collections.singleton("a"), PolicyStore.temporaryRules.keySet());
        assertEquals("{}", PolicyStore.profiles.get("work"));
        assertEquals("work", PolicyStore.activeProfile);
        assertTrue(PolicyStore.cleanupStarted);
    }

    @Test
    public void exportThenRestoreRoundTripsAndPersists() throws Exception {
        PolicyStore.appMasks = Collections.singletonMap("a", 2);
        setRules(new FirewallRule("r1", "a", RuleTarget.URL, "example.com", "/ads", 1, 4, 0L, RulePolicy.BLOCK));
        PolicyStore.newAppPolicy = NewAppPolicy.ASK_NEW_APPS;
        PolicyStore.temporaryRules = Collections.singletonMap("a",
                new TemporaryRule(RulePolicy.ALLOW, System.currentTimeMillis() + 60_000));
        PolicyStore.profiles = Collections.singletonMap("home", "{}");
        // Network policies are written only to the stored preferences, yet they come back after
        // the round trip, so the export carries the stored value.
        PolicyStore.prefs.edit().putString("network_policies", "{\"a\":{\"wifi\":\"BLOCK\"}}").commit();
        String exported = PolicyStore.exportState(true);

        freshPolicy();
        // The restore runs on fresh state and must notify once; the second freshPolicy reloads
        // from preferences, which shows the restore was persisted and not just held in memory.
        assertTrue(store.restoreState(exported));
        assertEquals(1, notified.get());
        freshPolicy();
        assertEquals(Collections.singletonMap("a", 2), PolicyStore.appMasks);
        FirewallRule r = (FirewallRule) PolicyStore.rules.get(0);
        assertEquals("/ads", r.path);
        assertEquals(4, r.priority);
        assertEquals(RuleTarget.URL, r.type);
        assertEquals(NewAppPolicy.ASK_NEW_APPS, PolicyStore.newAppPolicy);
        assertEquals(RulePolicy.BLOCK, ((NetworkPolicies) PolicyStore.networkPolicies.get("a")).wifi);
        assertEquals(RulePolicy.ALLOW, ((TemporaryRule) PolicyStore.temporaryRules.get("a")).action);
        assertEquals("{}", PolicyStore.profiles.get("home"));
    }

    @Test
    public void restoreRejectsBadInputAndKeepsThePolicy() throws Exception {
        PolicyStore.appMasks = Collections.singletonMap("keep", 3);
        JSONObject good = new JSONObject(PolicyStore.exportState(false));
        // Each input fails a different check: unparseable text, schemaVersion 2, a PORT rule, a
        // rule dir of 4, a mask of 4 and an empty mask key.
        String[] bad = {
                "not json",
                new JSONObject(good.toString()).put("schemaVersion", 2).toString(),
                new JSONObject(good.toString()).put("rules", new org.json.JSONArray(
                        "[{\"id\":\"1\",\"key\":\"a\",\"type\":\"PORT\",\"value\":\"1\"}]")).toString(),
                new JSONObject(good.toString()).put("rules", new org.json.JSONArray(
                        "[{\"id\":\"1\",\"key\":\"a\",\"type\":\"IP\",\"value\":\"1.2.3.4\",\"dir\":4}]")).toString(),
                new JSONObject(good.toString()).put("appMasks", new org.json.JSONArray("[\"a|4\"]")).toString(),
                new JSONObject(good.toString()).put("appMasks", new org.json.JSONArray("[\"|1\"]")).toString(),
        };
        for (String json : bad) {
            assertFalse(json, store.restoreState(json));
        }
        // A document missing newAppPolicy is rejected as well.
        good.remove("newAppPolicy");
        assertFalse(store.restoreState(good.toString()));
        // After every rejection, the earlier masks are still in place and no listener has fired.
        assertEquals(Collections.singletonMap("keep", 3), PolicyStore.appMasks);
        assertEquals(0, notified.get());
    }

    @Test
    public void pruneExpiredDropsOnlyExpired() {
        long now = 1_000_000L;
        // An expiry equal to now counts as expired, now + 1 survives, and 0 never expires.
        setRules(new FirewallRule("old", "a", RuleTarget.IP, "1.1.1.1", "", 3, 0, now, RulePolicy.BLOCK),
                new FirewallRule("new", "a", RuleTarget.IP, "1.1.1.2", "", 3, 0, now + 1, RulePolicy.BLOCK),
                new FirewallRule("ever", "a", RuleTarget.IP, "1.1.1.3", "", 3, 0, 0L, RulePolicy.BLOCK));
        // Temporary rules follow the same cut-off: b, expiring at now, goes and a stays.
        PolicyStore.temporaryRules = Map.of("a", new TemporaryRule(RulePolicy.BLOCK, now + 1),
                "b", new TemporaryRule(RulePolicy.BLOCK, now));
        store.pruneExpired(now);
        assertEquals(2, PolicyStore.rules.size());
        assertEquals(2, ((RuleSet) PolicyStore.rulesByKey.get("a")).rules.size());
        assertEquals(Collections.singleton("a"), PolicyStore.temporaryRules.keySet());
        // The pruned list is written back to the stored rules.
        assertTrue(PolicyStore.prefs.getString("rules", "").contains("\"new\""));
        assertFalse(PolicyStore.prefs.getString("rules", "").contains("\"old\""));

        // Nothing expired: the stored preferences stay as they were.
        PolicyStore.prefs.edit().putString("rules", "untouched").commit();
        store.pruneExpired(now);
        assertEquals("untouched", PolicyStore.prefs.getString("rules", null));

        // Running ClearTask built with 2 empties temporaryRules.
        new ClearTask((byte) 2).run();
        assertTrue(PolicyStore.temporaryRules.isEmpty());
    }

    @Test
    public void blockAllBlocksAppsPersistsAndNotifies() {
        store.setBlockAll(true);
        assertDecision(3, "BLOCK_ALL", decide("a", PUBLIC_V4, Collections.emptyList(), WIFI));
        assertEquals(1, notified.get());
        // The flag is persisted under block_all in the "policy" preferences file.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("policy", Context.MODE_PRIVATE)
                .getBoolean("block_all", false));
        // After setBlockAll, no profile is active.
        assertNull(PolicyStore.activeProfile);
    }
}
