/*
 * Flattens an accessibility node tree into two little-endian direct buffers: a fixed 48-byte
 * record per node in nodeBuffer and the node's UTF-16 text fields in textBuffer. serialize resets
 * the counters, then walks the tree depth-first with an explicit stack and calls addNode once per
 * visited node. addNode writes the record, appends text through appendText and appendChar (which
 * grow the text buffer through ensureTextCapacity), and registers the node in a LongRefTable under
 * a 64-bit key. Buffers and stacks are reused and only grow between calls, so readers must rely on
 * nodeCount and textOffset rather than capacity, since bytes past them can be left over from an
 * earlier run.
 */
package app.reader;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.accessibility.AccessibilityNodeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.jvm.internal.Intrinsics;

public final class NodeTreeSerializer {
    /**
     * Node records, 12 ints each; the initial 49152 bytes fit 1024 records before the first
     * doubling.
     */
    public ByteBuffer nodeBuffer;

    /**
     * Text as 2-byte chars; the initial 131072 bytes hold 65536 chars.
     */
    public ByteBuffer textBuffer;
    /**
     * Counted in chars, not bytes; byte positions are textOffset * 2.
     */
    public int textOffset;
    /**
     * Number of records written by the current serialize call; also the write index for the next
     * record.
     */
    public int nodeCount;

    /**
     * Scratch rectangle reused for every node's screen bounds, so it is only valid while a single
     * addNode runs.
     */
    public final Rect bounds = new Rect();

    /**
     * Pending nodes of the depth-first walk; slots are nulled when popped so finished nodes are
     * not kept referenced.
     */
    public AccessibilityNodeInfo[] nodeStack = new AccessibilityNodeInfo[256];

    /**
     * Depth of each pending node, kept at the same index as nodeStack and grown together with it.
     */
    public int[] depthStack = new int[256];

    /**
     * Scratch array for one node's kept children; it is replaced by a larger array when a node has
     * more children than fit.
     */
    public AccessibilityNodeInfo[] childBuffer = new AccessibilityNodeInfo[64];
    /**
     * Set only when the time budget ends the walk early; a stop at maxNodes leaves it false.
     */
    public boolean truncated;

    public NodeTreeSerializer() {
        ByteBuffer nodeOrdered = ByteBuffer.allocateDirect(49152).order(ByteOrder.LITTLE_ENDIAN);
        Intrinsics.checkNotNullExpressionValue(nodeOrdered, "order(...)");
        this.nodeBuffer = nodeOrdered;
        ByteBuffer textOrdered = ByteBuffer.allocateDirect(131072).order(ByteOrder.LITTLE_ENDIAN);
        Intrinsics.checkNotNullExpressionValue(textOrdered, "order(...)");
        this.textBuffer = textOrdered;
    }

    /**
     * Compares bytes: needed chars times 2 against capacity. Example: capacity 131072, textOffset
     * 65000, extra 2000 needs 134000 bytes, so one doubling gives 262144. Only the first
     * textOffset chars are copied into the new buffer.
     */
    public final void ensureTextCapacity(int extra) {
        if (((this.textOffset + extra) * 2) <= this.textBuffer.capacity()) {
            return;
        }
        int capacity = this.textBuffer.capacity();
        while (true) {
            capacity *= 2;
            if (capacity >= (this.textOffset + extra) * 2) {
                ByteBuffer grown = ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN);
                int length = this.textOffset;
                for (int k = 0; k < length; k++) {
                    grown.putChar(k * 2, this.textBuffer.getChar(k * 2));
                }
                Intrinsics.checkNotNull(grown);
                this.textBuffer = grown;
                return;
            }
        }
    }

    public final void appendChar(char separator) {
        // Reserves one char before writing, so separators never overrun the buffer.
        ensureTextCapacity(1);
        this.textBuffer.putChar(this.textOffset * 2, separator);
        this.textOffset++;
    }

    public final void appendText(CharSequence text) {
        // A null text writes nothing, which leaves an empty field between its separators.
        if (text == null) {
            return;
        }
        // At most 2000 chars per field are kept; longer text is cut without a marker.
        int count = Math.min(text.length(), 2000);
        ensureTextCapacity(count);
        int start = this.textOffset;
        for (int k = 0; k < count; k++) {
            char ch = text.charAt(k);
            // Separator characters inside the text are replaced by spaces.
            this.textBuffer.putChar(((start + k) * 2), (ch == 30 || ch == 31) ? ' ' : ch);
        }
        this.textOffset += count;
    }

    /**
     * Appends one node: a 48-byte record, eight text fields, and an entry in nodeRefs unless the
     * key is 0. The node buffer is doubled when the next record would not fit; one doubling is
     * enough because records are added one at a time.
     */
    public final void addNode(AccessibilityNodeInfo node, int depth, LongRefTable nodeRefs, int keyHigh) {
        Intrinsics.checkNotNullParameter(node, "n");
        if ((this.nodeCount + 1) * 48 > this.nodeBuffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(this.nodeBuffer.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
            // Copies only the nodeCount * 12 ints already written.
            int intCount = this.nodeCount * 12;
            for (int k = 0; k < intCount; k++) {
                grown.putInt(k * 4, this.nodeBuffer.getInt(k * 4));
            }
            Intrinsics.checkNotNull(grown);
            this.nodeBuffer = grown;
        }
        // Flag bits: 0 visible, 1 clickable, 2 long-clickable, 3 focusable, 4 checkable, 5
        // checked, 6 selected, 7 enabled, 8 editable, 9 scrollable, 10 heading, 11 password, 12
        // multi-line, 13 accessibility-focused, 14 important, 15 screen-reader-focusable, 16
        // showing hint, 17 collection, 18 collection item, 19 to 22 expand, collapse, scroll
        // forward and scroll backward actions, 23 live region, 24 focused, 25 context-clickable,
        // 26 dismissable, 27 clickable spans.
        int flags = node.isVisibleToUser() ? 1 : 0;
        if (node.isClickable()) {
            flags |= 2;
        }
        if (node.isLongClickable()) {
            flags |= 4;
        }
        if (node.isFocusable()) {
            flags |= 8;
        }
        if (node.isCheckable()) {
            flags |= 16;
        }
        if (node.isChecked()) {
            flags |= 32;
        }
        if (node.isSelected()) {
            flags |= 64;
        }
        if (node.isEnabled()) {
            flags |= 128;
        }
        if (node.isEditable()) {
            flags |= 256;
        }
        if (node.isScrollable()) {
            flags |= 512;
        }
        // Below API 28 the heading and screen-reader-focusable bits always stay clear.
        if (Build.VERSION.SDK_INT >= 28 && node.isHeading()) {
            flags |= 1024;
        }
        if (node.isPassword()) {
            flags |= 2048;
        }
        if (node.isMultiLine()) {
            flags |= 4096;
        }
        if (node.isAccessibilityFocused()) {
            flags |= 8192;
        }
        if (node.isImportantForAccessibility()) {
            flags |= 16384;
        }
        if (Build.VERSION.SDK_INT >= 28 && node.isScreenReaderFocusable()) {
            flags |= 32768;
        }
        if (node.isShowingHintText()) {
            flags |= 65536;
        }
        if (node.getLiveRegion() != 0) {
            flags |= 8388608;
        }
        if (node.isFocused()) {
            flags |= 16777216;
        }
        if (node.isContextClickable()) {
            flags |= 33554432;
        }
        if (node.isDismissable()) {
            flags |= 67108864;
        }
        CharSequence text = node.getText();
        // Only Spanned text can carry ClickableSpans; plain strings never set bit 27.
        if (text instanceof Spanned) {
            Object[] spans = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
            Intrinsics.checkNotNullExpressionValue(spans, "getSpans(...)");
            if (!(spans.length == 0)) {
                flags |= 134217728;
            }
        }
        AccessibilityNodeInfo.CollectionInfo collectionInfo = node.getCollectionInfo();
        AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo = node.getCollectionItemInfo();
        if (collectionInfo != null) {
            flags |= 131072;
        }
        if (collectionItemInfo != null) {
            flags |= 262144;
        }
        // Actions are only scanned on scrollable nodes or nodes with children, so a leaf that is
        // not scrollable never gets the expand, collapse or scroll bits. The ids matched are 4096
        // scroll forward, 8192 scroll backward, 262144 expand and 524288 collapse.
        if (node.isScrollable() || node.getChildCount() > 0) {
            for (AccessibilityNodeInfo.AccessibilityAction accessibilityAction : node.getActionList()) {
                int id = accessibilityAction.getId();
                if (id != 4096) {
                    if (id != 8192) {
                        if (id == 262144) {
                            flags |= 524288;
                        } else if (id == 524288) {
                            flags |= 1048576;
                        }
                    } else {
                        flags |= 4194304;
                    }
                } else {
                    flags |= 2097152;
                }
            }
        }
        node.getBoundsInScreen(this.bounds);
        AccessibilityNodeInfo.RangeInfo rangeInfo = node.getRangeInfo();
        // Position within the range as a whole percent, truncated: min 0, max 200, current 50
        // gives 25. It is -1 when there is no range or max is not above min, which also avoids
        // dividing by zero.
        int rangePercent = rangeInfo != null && rangeInfo.getMax() > rangeInfo.getMin() ? (int) (((rangeInfo.getCurrent() - rangeInfo.getMin()) * 100.0f) / (rangeInfo.getMax() - rangeInfo.getMin())) : -1;
        int hashCode = node.hashCode();
        // Each node record is 12 ints (48 bytes).
        int offset = this.nodeCount * 48;
        // Record order: hashCode, depth, flags, left, top, right, bottom, item row, item column,
        // range percent, collection row count, collection column count; missing collection data is
        // written as -1.
        this.nodeBuffer.putInt(offset, hashCode);
        offset += 4;
        this.nodeBuffer.putInt(offset, depth);
        offset += 4;
        this.nodeBuffer.putInt(offset, flags);
        offset += 4;
        Rect rect = this.bounds;
        this.nodeBuffer.putInt(offset, rect.left);
        offset += 4;
        this.nodeBuffer.putInt(offset, rect.top);
        offset += 4;
        this.nodeBuffer.putInt(offset, rect.right);
        offset += 4;
        this.nodeBuffer.putInt(offset, rect.bottom);
        offset += 4;
        this.nodeBuffer.putInt(offset, collectionItemInfo != null ? collectionItemInfo.getRowIndex() : -1);
        offset += 4;
        this.nodeBuffer.putInt(offset, collectionItemInfo != null ? collectionItemInfo.getColumnIndex() : -1);
        offset += 4;
        this.nodeBuffer.putInt(offset, rangePercent);
        offset += 4;
        this.nodeBuffer.putInt(offset, collectionInfo != null ? collectionInfo.getRowCount() : -1);
        // The twelfth int goes at offset + 4 without advancing offset, since nothing follows it.
        this.nodeBuffer.putInt(offset + 4, collectionInfo != null ? collectionInfo.getColumnCount() : -1);
        // Text fields in fixed order, separated by char 31: class name, text, content description,
        // hint, state description, pane title, chromeRole extra, view id; char 30 ends the node.
        // Every separator is written even when a field is empty, so field positions never shift.
        appendText(node.getClassName());
        appendChar((char) 31);
        appendText(node.getText());
        appendChar((char) 31);
        appendText(node.getContentDescription());
        appendChar((char) 31);
        int sdk = Build.VERSION.SDK_INT;
        appendText(node.getHintText());
        appendChar((char) 31);
        // State description needs API 30 and pane title API 28; on older versions those fields
        // stay empty.
        if (sdk >= 30) {
            appendText(node.getStateDescription());
        }
        appendChar((char) 31);
        if (sdk >= 28) {
            appendText(node.getPaneTitle());
        }
        appendChar((char) 31);
        Bundle extras = null;
        // Failing to read extras only empties the chromeRole field.
        try {
            extras = node.getExtras();
        } catch (Throwable ignored) {
        }
        appendText(extras != null && !extras.isEmpty() ? extras.getCharSequence("AccessibilityNodeInfo.chromeRole") : null);
        appendChar((char) 31);
        appendText(node.getViewIdResourceName());
        appendChar((char) 30);
        this.nodeCount++;
        // The key puts keyHigh in the upper 32 bits and the hashCode, read as unsigned, in the
        // lower 32; e.g. keyHigh 1 and hashCode -1 give 0x1FFFFFFFF.
        long key = ((long) keyHigh << 32) | (hashCode & 4294967295L);
        // Key 0 marks an empty slot in the table, so a node whose key is 0 is recorded in the
        // buffers but never registered.
        if (!(key == 0)) {
            // Open-addressing table; grow to keep it at most half full.
            if ((nodeRefs.count + 1) * 2 > nodeRefs.longs.length()) {
                // Rehash into double-length arrays; masking with length - 1 acts as a modulus only
                // for power-of-two lengths, which doubling keeps. The count is unchanged because
                // the same entries move.
                AtomicLongArray oldKeys = nodeRefs.longs;
                AtomicReferenceArray oldRefs = nodeRefs.refs;
                AtomicLongArray newKeys = new AtomicLongArray(oldKeys.length() * 2);
                AtomicReferenceArray newRefs = new AtomicReferenceArray(newKeys.length());
                int mask = newKeys.length() - 1;
                int oldLength = oldKeys.length();
                // Each stored key is reinserted by linear probing from its hashed slot.
                for (int k = 0; k < oldLength; k++) {
                    long stored = oldKeys.get(k);
                    if (stored != 0) {
                        int slot = ReaderUtils.hashLong(stored) & mask;
                        while (newKeys.get(slot) != 0) {
                            slot = (slot + 1) & mask;
                        }
                        newRefs.set(slot, oldRefs.get(k));
                        newKeys.set(slot, stored);
                    }
                }
                nodeRefs.refs = newRefs;
                nodeRefs.longs = newKeys;
            }
            AtomicLongArray keys = nodeRefs.longs;
            AtomicReferenceArray refs = nodeRefs.refs;
            int mask = keys.length() - 1;
            // Linear probing: the slot is re-masked each pass, so stepping past the last slot
            // wraps to 0.
            int slot = ReaderUtils.hashLong(key);
            while (true) {
                slot &= mask;
                long stored = keys.get(slot);
                // A key already present has its node replaced without raising the count, so two
                // nodes with the same hashCode under one keyHigh leave only the later one.
                if (stored == key) {
                    refs.set(slot, node);
                    return;
                }
                if (stored == 0) {
                    refs.set(slot, node);
                    keys.set(slot, key);
                    nodeRefs.count++;
                    return;
                }
                slot++;
            }
        }
    }

    /**
     * Serializes the tree under rootNode, keeping at most maxNodes records. Returns false as soon
     * as generation no longer equals expectedGeneration, checked every 64 nodes, leaving partial
     * output; otherwise returns true, including when the time budget or maxNodes cut the walk
     * short. A timeBudgetMs of 0 or less disables the budget check.
     */
    public final boolean serialize(AccessibilityNodeInfo rootNode, int keyHigh, LongRefTable nodeRefs, int maxNodes, AtomicInteger generation, int expectedGeneration, long timeBudgetMs) {
        AccessibilityNodeInfo fetched;
        this.nodeCount = 0;
        this.textOffset = 0;
        this.truncated = false;
        // Past half of maxNodes the walk switches to visible-only; e.g. maxNodes 500 switches
        // after 250 records, though hidden nodes already on the stack are still recorded.
        int halfMax = maxNodes / 2;
        long startTime = SystemClock.uptimeMillis();
        // Once set, only visible children are descended into.
        boolean visibleOnly = timeBudgetMs > 0;
        this.nodeStack[0] = rootNode;
        this.depthStack[0] = 0;
        int stackSize = 1;
        while (stackSize > 0 && this.nodeCount < maxNodes) {
            stackSize--;
            AccessibilityNodeInfo current = this.nodeStack[stackSize];
            Intrinsics.checkNotNull(current);
            int depth = this.depthStack[stackSize];
            this.nodeStack[stackSize] = null;
            addNode(current, depth, nodeRefs, keyHigh);
            // Checked every 64th record; the stack is cleared before returning so no stale nodes
            // stay referenced.
            if (generation != null && (this.nodeCount & 63) == 0 && generation.get() != expectedGeneration) {
                while (stackSize > 0) {
                    stackSize--;
                    this.nodeStack[stackSize] = null;
                }
                return false;
            }
            // Checked every 16th record, and only while more nodes are pending.
            if (timeBudgetMs > 0 && (this.nodeCount & 15) == 0 && stackSize > 0 && SystemClock.uptimeMillis() - startTime > timeBudgetMs) {
                this.truncated = true;
                break;
            }
            // Switches to visible-only once half of maxNodes is reached, or when more than 120 ms
            // have passed at a 64-record check.
            if (!visibleOnly && (this.nodeCount >= halfMax || ((this.nodeCount & 63) == 0 && SystemClock.uptimeMillis() - startTime > 120))) {
                visibleOnly = true;
            }
            // Nodes at depth 80 or more are recorded, but their children are not visited.
            if (depth < 80) {
                int childCount = current.getChildCount();
                if (this.childBuffer.length < childCount) {
                    this.childBuffer = new AccessibilityNodeInfo[childCount];
                }
                int kept = 0;
                for (int childIndex = 0; childIndex < childCount; childIndex++) {
                    AccessibilityNodeInfo child = null;
                    try {
                        // A child that throws while being fetched is skipped like a null child.
                        if (Build.VERSION.SDK_INT >= 33) {
                            fetched = AccessibilityHelper.getChildNode(current, childIndex);
                        } else {
                            fetched = current.getChild(childIndex);
                        }
                        child = fetched;
                    } catch (Throwable ignored) {
                    }
                    if (child != null && (!visibleOnly || child.isVisibleToUser())) {
                        this.childBuffer[kept] = child;
                        kept++;
                    }
                }
                // Kept children are pushed last-first, so the first child is popped next and
                // records come out in pre-order document order.
                while (kept > 0) {
                    kept--;
                    AccessibilityNodeInfo[] stack = this.nodeStack;
                    // Both stacks double together so indexes stay aligned.
                    if (stackSize == stack.length) {
                        int newLength = stackSize * 2;
                        AccessibilityNodeInfo[] stackCopy = Arrays.copyOf(stack, newLength);
                        Intrinsics.checkNotNullExpressionValue(stackCopy, "copyOf(...)");
                        this.nodeStack = stackCopy;
                        int[] depthCopy = Arrays.copyOf(this.depthStack, newLength);
                        Intrinsics.checkNotNullExpressionValue(depthCopy, "copyOf(...)");
                        this.depthStack = depthCopy;
                    }
                    AccessibilityNodeInfo[] targetStack = this.nodeStack;
                    AccessibilityNodeInfo[] children = this.childBuffer;
                    targetStack[stackSize] = children[kept];
                    this.depthStack[stackSize] = depth + 1;
                    stackSize++;
                    children[kept] = null;
                }
            }
        }
        // Clears nodes left pending after a maxNodes or time-budget stop.
        while (stackSize > 0) {
            stackSize--;
            this.nodeStack[stackSize] = null;
        }
        return true;
    }
}
