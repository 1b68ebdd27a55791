/*
 * One class plays many unrelated roles: menu presenter, hover and builder callbacks, a platform
 * ContentInfo and its builder, background metadata loading, profile-installer result logging, and
 * IP fragment reassembly. Each role is picked by the constructor that fills target, and each
 * method casts target to the class it needs. Most interface methods switch on type but only have a
 * default branch, so the cast runs whatever type holds. reassemblePacket keeps partial packets in
 * the ConcurrentHashMap target. It removes a key's buffer once the packet is complete or a
 * fragment conflicts, and calls evictExpired after every fragment that leaves a packet incomplete.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CompatWrapper implements MenuPresenterListener, MenuHoverListener, MenuBuilderListener, ContentBuilder, ContentSource, MetadataLoader, DiagnosticsListener {
    /**
     * Only toString (case 8) and the byte-only constructor (case 17) branch on this value; every
     * other method takes the same path for any type.
     */
    public final byte type;
    /**
     * Cast without checking in each method, so calling a method meant for another role throws
     * ClassCastException, or NullPointerException when target was left null.
     */
    public Object target;

    @Override
    public final void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
        // For a submenu, the whole menu tree is closed from its parent's root before the close is
        // forwarded to the presenter's callback, if one is set.
        if (menu instanceof SubMenuModel) {
            SubMenuModel subMenu = (SubMenuModel) menu;
            subMenu.parentMenu.getRootMenu().close(false);
        }
        MenuPresenterListener callback = ((MenuPresenterBase) target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    /**
     * Builder role: target is the platform ContentInfo.Builder made from the clip and source,
     * which build, setFlags, setLinkUri and setExtras then cast and use.
     */
    public CompatWrapper(ClipData clip, int source) {
        this.type = 7;
        this.target = ContentInfoApi.createBuilder(clip, source);
    }

    public CompatWrapper(ContentInfo wrapped) {
        this.type = 8;
        // getClass() throws NullPointerException when wrapped is null, so a null content info
        // fails here rather than at first use.
        wrapped.getClass();
        this.target = wrapped;
    }

    @Override
    public final void load(DnsCodec loaderCallback) {
        switch (type) {
            default:
                NamedThreadFactory threadFactory = new NamedThreadFactory("EmojiCompatInitializer");
                // Zero core threads, at most one worker and an unbounded deque: tasks run one at a
                // time, and the idle worker ends after 15 seconds. The pool itself is handed to
                // the load task together with the callback.
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
                threadPoolExecutor.allowCoreThreadTimeOut(true);
                threadPoolExecutor.execute(new MetadataLoadTask(this, loaderCallback, threadPoolExecutor));
                return;
        }
    }

    @Override
    public final ContentPayload build() {
        // The built ContentInfo is wrapped in a new ContentInfo-backed wrapper, so the payload
        // reads clip, flags and source through that wrapper's getters.
        return new ContentPayload(new CompatWrapper(((ContentInfo.Builder) target).build()));
    }

    @Override
    public final ClipData getClip2() {
        switch (type) {
            default:
                // Valid only on a wrapper built from a ContentInfo; a builder-backed wrapper
                // throws ClassCastException here.
                return ((ContentInfo) target).getClip();
        }
    }

    @Override
    public final boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        switch (type) {
            case 21:
            default:
                // Always reports the item as not handled (false), even after the toolbar's menu
                // host is asked to dispatch the selection when a click listener exists.
                ActionMenuHolder actionMenuView = (ActionMenuHolder) target;
                MenuItemClickListener clickListener = actionMenuView.menuItemClickListener;
                if (clickListener != null) {
                    ((ToolbarMenuListener) clickListener).toolbar.menuHostHelper.dispatchItemSelected();
                }
                return false;
        }
    }

    @Override
    public final int getFlags2() {
        switch (type) {
            default:
                return ((ContentInfo) target).getFlags();
        }
    }

    @Override
    public final void removePendingCallbacks(MenuModel menu, MenuItem menuItem) {
        // Removes hover tasks posted with this menu as their token, which is how postDelayedAction
        // schedules them, so a pending submenu switch for that menu is cancelled.
        switch (type) {
            case 21:
            default:
                ((CascadingMenu) target).hoverHandler.removeCallbacksAndMessages(menu);
                return;
        }
    }

    @Override
    public final void logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final ContentInfo getContentInfo() {
        switch (type) {
            default:
                return (ContentInfo) target;
        }
    }

    @Override
    public final void setResult(int code, Object error) {
        String logTag;
        switch (type) {
            case 10:
            default:
                // Maps the result code to its log label; codes outside the listed ones, such as 9,
                // log an empty label.
                switch (code) {
                    case 1:
                        logTag = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        logTag = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        logTag = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        logTag = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        logTag = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        logTag = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        logTag = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        logTag = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        logTag = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        logTag = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        logTag = "";
                        break;
                }
                // Codes 6, 7 and 8 log at error level with error cast to Throwable, so for them
                // error must be a Throwable or null. For example, code 7 logs RESULT_IO_EXCEPTION
                // with its stack trace. Other codes log at debug level and ignore error. Either
                // way the code is then passed to the receiver.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", logTag);
                } else {
                    Log.e("ProfileInstaller", logTag, (Throwable) error);
                }
                ((ProfileInstallReceiver) this.target).setResultCode(code);
                return;
        }
    }

    @Override
    public final void postDelayedAction(MenuModel menu, MenuItemModel item) {
        switch (type) {
            default:
                CascadingMenu cascadingMenu = (CascadingMenu) target;
                // A null token removes every pending hover task for all menus, so at most one
                // hover switch is ever queued.
                cascadingMenu.hoverHandler.removeCallbacksAndMessages(null);
                ArrayList showingMenus = cascadingMenu.showingMenus;
                int size = showingMenus.size();
                int index = 0;
                // Linear search for the hovered menu among the showing menus; if it is absent,
                // index becomes -1 and nothing is scheduled.
                while (true) {
                    if (index >= size) {
                        index = -1;
                        break;
                    } else if (menu == ((ShownMenuInfo) showingMenus.get(index)).menu) {
                        break;
                    } else {
                        index++;
                    }
                }
                if (index == -1) {
                    return;
                }
                int nextIndex = index + 1;
                // The menu shown right after the hovered one, or null when the hovered menu is the
                // last one shown.
                ShownMenuInfo nextInfo = nextIndex < showingMenus.size() ? (ShownMenuInfo) showingMenus.get(nextIndex) : null;
                // Runs 200 ms from now on the uptime clock. The menu is used as the token so that
                // removePendingCallbacks can cancel exactly this task.
                cascadingMenu.hoverHandler.postAtTime(new HoverEnterTask(this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200);
                return;
        }
    }

    @Override
    public final void notifyMenuChanged(MenuModel menu) {
        switch (type) {
            case 21:
            default:
                // Menu changes are forwarded only when a builder callback is attached; otherwise
                // they are dropped.
                ToolbarMenuListener menuCallback = ((ActionMenuHolder) target).menuBuilderCallback;
                if (menuCallback != null) {
                    menuCallback.notifyMenuChanged(menu);
                    return;
                }
                return;
        }
    }

    @Override
    public final void setLinkUri(Uri uri) {
        switch (type) {
            default:
                ContentInfoApi.setLinkUri((ContentInfo.Builder) target, uri);
                return;
        }
    }

    @Override
    public final int getSource2() {
        switch (type) {
            default:
                return ((ContentInfo) target).getSource();
        }
    }

    @Override
    public final boolean handleMenuItem(MenuModel menu) {
        switch (type) {
            case 21:
            default:
                MenuPresenterBase presenter = (MenuPresenterBase) target;
                // The presenter's own root menu is never forwarded and returns false; any other
                // menu is cast to SubMenuModel, so it must be one.
                if (menu != presenter.menu) {
                    MenuItemModel item = ((SubMenuModel) menu).item;
                    MenuPresenterListener callback = presenter.callback;
                    if (callback != null) {
                        return callback.handleMenuItem(menu);
                    }
                }
                return false;
        }
    }

    @Override
    public final void setFlags(int flags) {
        switch (type) {
            default:
                ContentInfoApi.setFlags((ContentInfo.Builder) target, flags);
                return;
        }
    }

    // drops stale fragment buffers and keeps at most 256 of them
    public final void evictExpired() {
        // The cutoff is 30 000 ms before now, handed to the removal predicate that filters the
        // buffer entries.
        long cutoff = System.currentTimeMillis() - 30000;
        ConcurrentHashMap buffers = (ConcurrentHashMap) target;
        buffers.entrySet().removeIf((new LongQueryTask(cutoff, (byte) 3))::invoke);
        // Then keys picked by firstOrNull are removed until at most 256 buffers remain; a null key
        // (empty key set) ends the loop early.
        while (buffers.size() > 256) {
            FragmentKey key = (FragmentKey) CollectionUtils.firstOrNull(((AbstractMap) buffers).keySet());
            if (key == null) {
                return;
            } else {
                buffers.remove(key);
            }
        }
    }

    public final void resetState() {
        FragmentHostController controller = (FragmentHostController) target;
        FragmentRegistry registry = controller.fragmentManager;
        // Nothing happens without a host. Otherwise stateSaved and stopped are cleared, and
        // markStateNotSaved runs at most once, for the first non-null active fragment.
        if (registry.host != null) {
            registry.stateSaved = false;
            registry.stopped = false;
            // Throws NullPointerException if nonConfig is null, before any fragment is visited.
            registry.nonConfig.getClass();
            for (Object fragment : registry.store.getActiveFragments()) {
                if (fragment == null) {
                    continue;
                }
                InsetsListener.markStateNotSaved();
                return;
            }
        }
    }

    @Override
    public final void setExtras(Bundle bundle) {
        switch (type) {
            default:
                ContentInfoApi.setExtras((ContentInfo.Builder) target, bundle);
                return;
        }
    }

    // Collects IPv4/IPv6 fragments; returns the whole packet once complete, null while fragments are missing or on bad input
    public final byte[] reassemblePacket(int length, byte[] input) {
        ConcurrentHashMap buffers = (ConcurrentHashMap) target;
        // 20 bytes is the smallest IPv4 header, so anything shorter is dropped.
        if (length < 20) {
            return null;
        }
        // The version is the high nibble of the first byte; packets that are neither IPv4 nor IPv6
        // come back as a copy of the first length bytes.
        int version = (input[0] >>> 4) & 15;
        if (version != 6) {
            if (version != 4) {
                return Arrays.copyOf(input, length);
            }
            // The IHL field counts 32-bit words, e.g. low nibble 5 gives 20 bytes; values under 5
            // are malformed.
            int headerLength = (input[0] & 15) * 4;
            if (headerLength < 20) {
                return null;
            }
            if (length >= headerLength) {
                // The total length at bytes 2-3 must cover the header and fit within the bytes
                // actually received.
                int totalLength = NullChecks.readUnsignedShort(2, input);
                if (totalLength >= headerLength && totalLength <= length) {
                    int flagsAndOffset = NullChecks.readUnsignedShort(6, input);
                    // Bit 0x2000 is More Fragments and the low 13 bits are the offset in 8-byte
                    // units, e.g. 0x2005 means more fragments follow and this one starts at byte
                    // 40.
                    boolean moreFragments = (flagsAndOffset & 8192) != 0;
                    int fragmentOffset = (flagsAndOffset & 8191) * 8;
                    // An unfragmented packet is returned trimmed to totalLength, which drops any
                    // trailing padding.
                    if (!moreFragments && fragmentOffset == 0) {
                        return Arrays.copyOf(input, totalLength);
                    }
                    // Fragments belong to the same packet only when protocol, identification, and
                    // source and destination addresses (as hex) all match.
                    String source = toHex(input, 12, 4);
                    String destination = toHex(input, 16, 4);
                    int protocol = input[9] & 255;
                    int identification = NullChecks.readUnsignedShort(4, input);
                    FragmentKey key = new FragmentKey(protocol, identification, source, destination);
                    StringIntQueryTask headerInit = new StringIntQueryTask(input, headerLength, (byte) 2);
                    // The first fragment seen for a key creates the buffer through a factory that
                    // is given this packet and its header length.
                    FragmentBuffer buffer = (FragmentBuffer) buffers.computeIfAbsent(key, new BufferFactoryAdapter(headerInit, (byte) 0));
                    TreeMap fragments = buffer.fragments;
                    buffer.lastUpdated = System.currentTimeMillis();
                    byte[] payload = ByteUtils.copyOfRange(input, headerLength, totalLength);
                    // Fragments that would end past 65535 are ignored without changing the buffer.
                    // For example, offset 65528 is dropped, and so is offset 65000 carrying 600
                    // bytes.
                    if (fragmentOffset <= 65527 && payload.length + fragmentOffset <= 65535) {
                        byte[] existing = (byte[]) fragments.get(Integer.valueOf(fragmentOffset));
                        // A second fragment at the same offset must match byte for byte; a
                        // differing one discards the whole buffer, while an identical one is
                        // simply stored again.
                        if (existing != null && !Arrays.equals(existing, payload)) {
                            buffers.remove(key);
                            return null;
                        }
                        fragments.put(Integer.valueOf(fragmentOffset), payload);
                        if (!moreFragments) {
                            // The last fragment fixes the payload size: its offset plus its own
                            // payload. E.g. offset 1480, total length 520 and a 20-byte header
                            // give 1980.
                            buffer.totalLength = (fragmentOffset + totalLength) - headerLength;
                        }
                        // Assembly needs a non-negative total and fragments that isComplete finds
                        // gap-free from offset 0.
                        if (buffer.totalLength >= 0 && isComplete(buffer)) {
                            byte[] storedHeader = buffer.header;
                            int storedHeaderLength = storedHeader.length;
                            int packetLength = buffer.totalLength + storedHeaderLength;
                            byte[] packet = new byte[packetLength];
                            System.arraycopy(storedHeader, 0, packet, 0, storedHeaderLength);
                            int written = 0;
                            // TreeMap iterates keys in ascending order, so parts are copied in
                            // offset order and, as isComplete checked, they abut exactly.
                            for (byte[] part : (Iterable<byte[]>) fragments.values()) {
                                System.arraycopy(part, 0, packet, storedHeaderLength + written, part.length);
                                written += part.length;
                            }
                            // clear flags/offset, set the new total length and recompute the header checksum
                            packet[6] = 0;
                            packet[7] = 0;
                            packet[2] = (byte) (packetLength >>> 8);
                            packet[3] = (byte) packetLength;
                            // The checksum field has to be zero while the header is summed; the
                            // result is written back into bytes 10-11.
                            packet[10] = 0;
                            packet[11] = 0;
                            int checksum = IpPacketUtils.foldChecksum(IpPacketUtils.sumWords(packet, 0, storedHeaderLength, 0L));
                            packet[10] = (byte) (checksum >>> 8);
                            packet[11] = (byte) checksum;
                            // The finished packet's buffer is removed so a later packet reusing
                            // this identification starts fresh.
                            buffers.remove(key);
                            return packet;
                        }
                        // Every fragment that leaves its packet incomplete triggers a sweep of old
                        // and surplus buffers.
                        evictExpired();
                        return null;
                    }
                    return null;
                }
                return null;
            }
            return null;
        } else if (length < 40) {
            return null;
        } else {
            // end is the payload length (bytes 4-5) plus 40, capped at the received length, e.g.
            // payload 1240 gives end 1280.
            int end = Math.min(length, ((input[5] & 255) | ((input[4] & 255) << 8)) + 40);
            int nextHeader = input[6] & 255;
            IntHolder offset = new IntHolder();
            offset.value = 40;
            // position of the byte holding the current next-header value
            int nextHeaderPos = 6;
            // walk at most 8 extension headers looking for the fragment header (44)
            for (int count = 0; count < 8; count++) {
                int headerEnd;
                // The authentication header (51) gives its length in 4-byte units minus 2, e.g.
                // length byte 4 means 24 bytes.
                if (nextHeader == 51) {
                    nextHeaderPos = offset.value;
                    if (nextHeaderPos + 2 > end) {
                        return null;
                    }
                    nextHeader = input[nextHeaderPos] & 255;
                    headerEnd = (((input[nextHeaderPos + 1] & 255) + 2) * 4) + nextHeaderPos;
                    offset.value = headerEnd;
                } else {
                    // Hop-by-hop (0), routing (43) and destination options (60) count 8-byte units
                    // beyond the first, e.g. length byte 1 means 16 bytes. Any other header except
                    // the fragment header (44) ends the chain, and the packet is returned as is,
                    // up to end.
                    if (nextHeader != 0 && nextHeader != 60 && nextHeader != 43) {
                        if (nextHeader != 44) {
                            return Arrays.copyOf(input, end);
                        }
                        // Leaves offset at the fragment header and nextHeaderPos at the byte that
                        // named it.
                        break;
                    }
                    nextHeaderPos = offset.value;
                    if (nextHeaderPos + 2 > end) {
                        return null;
                    }
                    nextHeader = input[nextHeaderPos] & 255;
                    headerEnd = (((input[nextHeaderPos + 1] & 255) + 1) * 8) + nextHeaderPos;
                    offset.value = headerEnd;
                }
                // A header reaching past end means truncated input, which is dropped.
                if (headerEnd > end) {
                    return null;
                }
            }
            // If eight headers were walked without reaching a fragment header, nextHeader is not
            // 44 and the packet is dropped.
            if (nextHeader == 44) {
                int fragmentHeader = offset.value;
                if (fragmentHeader + 8 > end) {
                    return null;
                }
                int innerNextHeader = input[fragmentHeader] & 255;
                // The high 13 bits are the offset in 8-byte units and the low bit is More
                // Fragments, e.g. 0x00B9 gives offset 184 with more fragments to come.
                int offsetField = NullChecks.readUnsignedShort(fragmentHeader + 2, input);
                int fragmentOffset = (offsetField >>> 3) * 8;
                boolean moreFragments = (offsetField & 1) != 0;
                int identification = NullChecks.readInt(offset.value + 4, input);
                String source = toHex(input, 8, 16);
                String destination = toHex(input, 24, 16);
                FragmentKey key = new FragmentKey(innerNextHeader, identification, source, destination);
                // The header kept for reassembly is every byte before the fragment header, so the
                // fragment header itself is left out of the result.
                byte[] headerBytes = ByteUtils.copyOfRange(input, 0, offset.value);
                Ipv6FragmentInit headerInit = new Ipv6FragmentInit(headerBytes, offset);
                FragmentBuffer buffer = (FragmentBuffer) buffers.computeIfAbsent(key, new BufferFactoryAdapter(headerInit, (byte) 1));
                TreeMap fragments = buffer.fragments;
                byte[] header = buffer.header;
                // nextHeaderPos comes from this fragment's chain, but the header was stored from
                // the first fragment seen, so the index is checked before writing.
                if (nextHeaderPos >= header.length) {
                    return null;
                }
                // the stored header stops before the fragment header, so its next-header byte takes the fragment's
                header[nextHeaderPos] = (byte) innerNextHeader;
                buffer.lastUpdated = System.currentTimeMillis();
                // The fragmentable part starts after the 8-byte fragment header and runs to end.
                byte[] payload = ByteUtils.copyOfRange(input, offset.value + 8, end);
                if (fragmentOffset <= 65527 && payload.length + fragmentOffset <= 65535) {
                    byte[] existing = (byte[]) fragments.get(Integer.valueOf(fragmentOffset));
                    if (existing != null && !Arrays.equals(existing, payload)) {
                        buffers.remove(key);
                        return null;
                    }
                    fragments.put(Integer.valueOf(fragmentOffset), payload);
                    if (!moreFragments) {
                        // The payload size is this fragment's offset plus its own bytes, e.g.
                        // offset 1232 with 400 bytes after the fragment header gives 1632.
                        buffer.totalLength = fragmentOffset + end - offset.value - 8;
                    }
                    if (buffer.totalLength >= 0 && isComplete(buffer)) {
                        int packetLength = header.length + buffer.totalLength;
                        byte[] packet = new byte[packetLength];
                        System.arraycopy(header, 0, packet, 0, header.length);
                        int written = 0;
                        for (byte[] part : (Iterable<byte[]>) fragments.values()) {
                            System.arraycopy(part, 0, packet, header.length + written, part.length);
                            written += part.length;
                        }
                        // The payload length excludes the 40-byte fixed header but counts the kept
                        // extension headers; IPv6 has no header checksum to redo.
                        int payloadLength = packetLength - 40;
                        packet[4] = (byte) (payloadLength >>> 8);
                        packet[5] = (byte) payloadLength;
                        buffers.remove(key);
                        return packet;
                    }
                    evictExpired();
                    return null;
                }
            }
            return null;
        }
    }

    public final String toString() {
        switch (type) {
            case 8:
                // Only the ContentInfo-backed wrapper prints its content; every other type uses
                // Object.toString.
                return "ContentInfoCompat{" + ((ContentInfo) target) + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Type 17 gets an empty access-ordered LinkedHashMap (third argument true); every other type
     * gets the ConcurrentHashMap used as fragment storage.
     */
    public CompatWrapper(byte type) {
        this.type = type;
        switch (type) {
            case 17:
                this.target = new LinkedHashMap(0, 0.75f, true);
                return;
            default:
                this.target = new ConcurrentHashMap();
                return;
        }
    }

    /**
     * Two lowercase hex digits per byte, e.g. bytes 192 and 168 give c0a8; these strings serve as
     * address parts of fragment keys.
     */
    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        int end = offset + length;
        while (offset < end) {
            sb.append(String.format("%02x", data[offset] & 255));
            offset++;
        }
        return sb.toString();
    }

    // true when the fragments cover 0..totalLength without gaps
    public static boolean isComplete(FragmentBuffer frags) {
        int i = 0;
        for (Map.Entry entry : (Set<Map.Entry>) frags.fragments.entrySet()) {
            int intValue = ((Number) entry.getKey()).intValue();
            // Each key must equal the bytes covered so far. E.g. parts at 0 (1480 bytes) and then
            // 1480 pass, but a next key of 1488 is a gap and returns false.
            if (intValue != i) {
                return false;
            }
            i += ((byte[]) entry.getValue()).length;
        }
        // An empty fragment map counts as complete only when totalLength is 0.
        return i == frags.totalLength;
    }

    public CompatWrapper(Object target, byte type) {
        this.type = type;
        this.target = target;
    }

    /**
     * The helper is given this wrapper but is not stored here.
     */
    public CompatWrapper(SideSheetBehavior sideSheetBehavior) {
        this.type = (byte) 21;
        this.target = sideSheetBehavior;
        new SideSheetHelper(this, (byte) 7);
    }

    public CompatWrapper(BottomSheetBehavior bottomSheetBehavior) {
        this.type = (byte) 5;
        this.target = bottomSheetBehavior;
        new BottomSheetHelper(this, (byte) 3);
    }

    /**
     * Leaves target null; the boolean parameter is not read.
     */
    public CompatWrapper(byte type, boolean unused) {
        this.type = type;
    }

    public CompatWrapper(TextView textView) {
        this.type = (byte) 11;
        this.target = new TextViewHelper(textView);
    }

    public CompatWrapper(EditText editText) {
        this.type = (byte) 10;
        this.target = new ViewDelegate(editText, (byte) 8);
    }

    /**
     * Stores the application context instead of the given context.
     */
    public CompatWrapper(Context context) {
        this.type = (byte) 9;
        this.target = context.getApplicationContext();
    }
}
