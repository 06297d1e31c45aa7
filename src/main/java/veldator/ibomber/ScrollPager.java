/*
 * Scrolls a strip of items, whose lengths come from itemSizes, through a window on the screen's
 * vertical axis, and tracks a selected index, the visible range and the strip's pixel offset. init
 * lays the strip out and must run before handleKey or paint, which both read itemSizes. handleKey
 * turns a key into a direction for scrollStep, which either moves the selection and realigns the
 * offset (mode 0) or slides the offset by two pixels (mode 1), then calls recalcVisible to derive
 * firstVisible and lastVisible. paint draws up and down arrows in the window's margins.
 */
package veldator.ibomber;

import javax.microedition.lcdui.Graphics;

public final class ScrollPager
{

    /**
     * -1 means no direction, 0 is forward (toward higher indices) and 1 is back; scrollStep
     * records each key's direction here and stopScroll clears it.
     */
    private int pendingDirection;
    public int selectedIndex;
    public int firstVisible;
    public int lastVisible;
    public int offset;
    public boolean showsSelection;
    public boolean overflows;
    public boolean wrapAround;
    int scrollMode;
    /**
     * These are static yet init writes them through this, so every ScrollPager shares the layout
     * of the most recent init call.
     */
    public static int listType;
    public static int viewLeft;
    public static int viewLength;
    public static int itemSizes[];
    private static int totalLength;
    public static int itemGap;

    public ScrollPager()
    {
        pendingDirection = -1;
        offset = -1;
    }

    /**
     * Uses a gap of 6, starts at index 0 and passes offset -1, so a strip that overflows begins at
     * the view's start.
     */
    public final void initDefault(int listType, int viewRect[], int itemSizes[], int alignType, boolean fitToScreen, int scrollMode, boolean wrapAround)
    {
        init(listType, viewRect, itemSizes, 6, fitToScreen, scrollMode, wrapAround, 0, -1);
    }

    public final void init(int listType, int viewRect[], int itemSizes[], int itemGap, boolean fitToScreen, int scrollMode, boolean wrapAround, int startIndex, int initialOffset)
    {
        this.listType = listType;
        // Insets the window by 8 pixels at each end; paint draws the arrows inside those margins.
        viewLeft = viewRect[1] + 8;
        viewLength = viewRect[3] - 8 * 2;
        this.itemSizes = itemSizes;
        this.itemGap = itemGap;
        this.scrollMode = scrollMode;
        showsSelection = true;
        if(this.scrollMode == 1)
            showsSelection = false;
        selectedIndex = startIndex;
        firstVisible = 0;
        offset = initialOffset;
        this.wrapAround = wrapAround;
        // Sum of all sizes plus one gap between each pair, since totalLength never adds a gap
        // after the last item; sizes {20,20,20} with gap 6 give 72.
        totalLength = totalLength(itemSizes.length - 1, true);
        boolean sameSize = true;
        // itemSizes must hold at least one entry, because index 0 is read unconditionally.
        int compareSize = itemSizes[0];
        for(int i = 1; i < itemSizes.length && sameSize; i++)
            if(compareSize != itemSizes[i])
                sameSize = false;

        if(totalLength <= viewLength)
        {
            // A strip that fits is centred and never overflows: viewLength 200 and a total of 72
            // give offset viewLeft + 64.
            offset = viewLeft + (viewLength - totalLength) / 2;
            overflows = false;
        } else
        {
            overflows = true;
            if(fitToScreen && sameSize)
            {
                // shrink the view to a whole number of equal-sized items and centre it
                int cols = viewLength / (itemSizes[0] + itemGap);
                int blockWidth = cols * (itemSizes[0] + itemGap);
                // With viewLength 200, size 20 and gap 6, cols is 7 and blockWidth is 182; 202
                // exceeds 200, so the view shrinks to 176 (seven items and six gaps) and viewLeft
                // moves in by 12.
                int newWidth = blockWidth + itemSizes[0] <= viewLength ? blockWidth + itemSizes[0] : blockWidth - this.itemGap;
                viewLeft += (viewLength - newWidth) >> 1;
                viewLength = newWidth;
            }
            // An offset of -1 from the caller asks for the strip to start at viewLeft, since
            // firstVisible is 0 here.
            if(this.offset == -1)
                this.offset = viewLeft - totalLength(firstVisible - 1, true);
        }
        recalcVisible();
    }

    /**
     * Sets firstVisible to the first item reaching past viewLeft and lastVisible to the last item
     * starting before the right edge; offset must be current before this runs.
     */
    private void recalcVisible()
    {
        firstVisible = -1;
        lastVisible = itemSizes.length - 1;
        int cursor = offset;
        for(int i = 0; i < itemSizes.length; i++)
        {
            // An item counts as visible once its far end passes viewLeft; if no item does,
            // firstVisible stays -1, and if the strip ends inside the view, lastVisible stays the
            // last index.
            if(firstVisible == -1 && cursor + itemSizes[i] > viewLeft)
                firstVisible = i;
            if(cursor >= viewLeft + viewLength)
            {
                lastVisible = i - 1;
                return;
            }
            cursor += itemSizes[i] + itemGap;
        }

    }

    /**
     * Returns the length from the strip's start through item startIdx; a gap follows each counted
     * item except the array's last, and follows startIdx only when trailingGap is set, so sizes
     * {20,30,40} with gap 6 give 56 for (1,false) and 62 for (1,true); a negative startIdx gives
     * 0.
     */
    public static int totalLength(int startIdx, boolean trailingGap)
    {
        int total = 0;
        for(int i = 0; i <= startIdx && i < itemSizes.length; i++)
        {
            total += itemSizes[i];
            if(i < itemSizes.length - 1 && (i < startIdx || trailingGap))
                total += itemGap;
        }

        return total;
    }

    private void scrollStep(long pointerTime, int direction, int repeatCount, int altViewX)
    {
        pendingDirection = direction;
        if(itemSizes == null)
            return;
        int mode = scrollMode;
        if(mode != 0) 
        {
            // Mode 1 has no selection: each call slides the strip by 2 pixels, and only when it
            // overflows, then clamps so its end never comes inside the right edge and its start
            // never passes viewLeft.
            if(mode == 1 && totalLength > viewLength)
            {
                if(pendingDirection == 0)
                    offset -= 2;
                else
                if(pendingDirection == 1)
                    offset += 2;
                if(offset + totalLength < viewLeft + viewLength)
                    offset = (viewLeft + viewLength) - totalLength;
                else
                if(offset > viewLeft)
                    offset = viewLeft;
            }
        } else
        {
            if(pendingDirection == 0)
            {
                // Forward past the last item wraps to the first; in menu 8 the wrap is
                // skipped and the selection stays.
                if(selectedIndex < itemSizes.length - 1)
                    selectedIndex++;
                else
                if(firstVisible != 0)
                {
                    if(Game.menuId != 8)
                    {
                        selectedIndex = 0;
                        firstVisible = 0;
                        // Estimates the last visible index from the first item's size, which holds
                        // when all items are the same size.
                        lastVisible = viewLength / (itemSizes[0] + itemGap);
                        offset = viewLeft;
                    }
                } else
                if(Game.menuId != 8)
                    selectedIndex = 0;
                // When the strip overflows and the selection reaches lastVisible, the range grows
                // by one; otherwise the method returns early, without recalcVisible, unless the
                // selection is at the end of the range and that item runs past the right edge.
                if(totalLength > viewLength && selectedIndex >= lastVisible)
                {
                    lastVisible = selectedIndex + 1;
                    if(lastVisible > itemSizes.length - 1)
                        lastVisible = itemSizes.length - 1;
                } else
                if(selectedIndex < lastVisible - 1 || offset + totalLength(lastVisible, false) <= viewLeft + viewLength)
                    return;
                // Aligns the end of lastVisible with the right edge, then clamps so the selected
                // item's start and the strip's start stay inside the view.
                offset = (viewLeft + viewLength) - totalLength(lastVisible, false);
                // Start of the selected item, measured from the strip's start.
                int firstLen = totalLength(selectedIndex - 1, true);
                if(offset + firstLen < viewLeft)
                    offset = viewLeft - firstLen;
                if(offset > viewLeft)
                    offset = viewLeft;
            } else
            if(pendingDirection == 1)
            {
                if(selectedIndex > 0)
                    selectedIndex--;
                else
                if(lastVisible != itemSizes.length - 1)
                {
                    if(Game.menuId != 8)
                    {
                        selectedIndex = itemSizes.length - 1;
                        // Counts back from the last index by the number of equal-sized items that
                        // fit.
                        firstVisible = (itemSizes.length - viewLength / (itemSizes[0] + itemGap)) - 1;
                        lastVisible = itemSizes.length - 1;
                        offset = (viewLeft + viewLength) - totalLength(lastVisible, false);
                    }
                } else
                if(Game.menuId != 8)
                    selectedIndex = itemSizes.length - 1;
                // Mirrors the forward case: the range's start moves to one before the selection,
                // clamped at 0; otherwise the method returns early unless the selection sits just
                // after firstVisible and the items before firstVisible end before viewLeft.
                if(totalLength > viewLength && selectedIndex <= firstVisible)
                {
                    firstVisible = selectedIndex - 1;
                    if(firstVisible < 0)
                        firstVisible = 0;
                } else
                if(selectedIndex != firstVisible + 1 || offset + totalLength(firstVisible - 1, false) >= viewLeft)
                    return;
                // Aligns firstVisible's start with viewLeft, then pulls back if the selected item
                // would run off the right edge or the strip would end short of it.
                offset = viewLeft - totalLength(firstVisible - 1, true);
                // End of the selected item, measured from the strip's start.
                int firstLen = totalLength(selectedIndex, false);
                if(offset + firstLen > viewLeft + viewLength)
                    offset = (viewLeft + viewLength) - firstLen;
                // A strip that would end short of the right edge is pinned back to start at
                // viewLeft.
                if(offset + totalLength < viewLeft + viewLength)
                    offset = viewLeft;
            }
        }
        recalcVisible();
    }

    public final void handleKey(char keyCode, long k_ms)
    {
        // Keys 5 and '2' scroll back (direction 1), keys 6 and '8' scroll forward (direction 0);
        // other keys are ignored.
        switch(keyCode)
        {
        case 5: // '\005'
        case 50: // '2'
            pendingDirection = 1;
            scrollStep(k_ms, 1, 2, -1);

            System.out.println("processTime ");
            break;

        case 6: // '\006'
        case 56: // '8'
            pendingDirection = 0;
            scrollStep(k_ms, 0, 2, -1);
            break;
        }
    }

    public final void stopScroll()
    {
        pendingDirection = -1;
    }

    public final void paint(Graphics g, int color)
    {
        // Resets the clip to 240 by 320 from the origin, replacing any clip a caller left set.
        g.setClip(0, 0, 240, 320);
        // In mode 1 an arrow shows while the offset is away from that end's clamp limit; the
        // listType checks below can draw the same arrows again.
        if(scrollMode == 1)
        {
            if(offset != viewLeft)
                drawArrow(g, 120, viewLeft - 8 + 2, 4, true, 0xffffff);
            if(offset != (viewLeft + viewLength) - totalLength)
                drawArrow(g, 120, viewLeft + viewLength + 2, 4, false, 0xffffff);
        }
        // listType 4 bases the arrows on the selected index; other values base them on the visible
        // range.
        if(listType == 4)
        {
            if(selectedIndex > 0)
                drawArrow(g, 120, viewLeft - 8 + 2, 4, true, 0xffffff);
            if(selectedIndex < itemSizes.length - 1)
                drawArrow(g, 120, viewLeft + viewLength + 2, 4, false, 0xffffff);
        } else
        {
            if(firstVisible > 0)
                drawArrow(g, 120, viewLeft - 8 + 2, 4, true, 0xffffff);
            if(lastVisible < itemSizes.length - 1)
                drawArrow(g, 120, viewLeft + viewLength + 2, 4, false, 0xffffff);
        }
    }

    /**
     * Draws height horizontal rows around centerX; with height 4, invertVertical true gives rows
     * 1, 3, 5 and 7 pixels wide with the point at the top, and false gives 7, 5, 3 and 1 with the
     * point at the bottom.
     */
    private static void drawArrow(Graphics g, int centerX, int startY, int height, boolean invertVertical, int color)
    {
        g.setColor(color);
        int baseOffset = 0;
        if(!invertVertical)
            baseOffset = height - 1;
        for(int i = 0; i < height; i++)
            g.drawLine(centerX - (baseOffset - i), startY + i, centerX + (baseOffset - i), startY + i);

    }

}
