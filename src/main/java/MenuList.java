/*
 * Lays out and paints a vertical text menu. The constructor copies the labels, measures the widest
 * one in the small system font, and derives line height and item width from it plus padding.
 * paintItems then draws each enabled label from baseY downward and outlines the item whose index
 * equals current. current, enabled and locked come from RingSelector and are indexed by label
 * position.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuList extends RingSelector {
    int maxLabelWidth; // 菜单项的最大宽度
    int itemWidth;
    String[] labels;
    Font labelFont;
    int paddingX;
    int lineHeight;
    int paddingY;
    /**
     * layoutItems seeds these offsets to the left, and each paintItems call moves an enabled
     * item's offset toward targetX.
     */
    int[] itemOffsets;
    int targetX;
    int baseY;

    public MenuList(String[] strs, int targetX, int baseY, int itemNum) {
        super(itemNum);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // 初始化字符属性
        current = 0;
        labels = new String[strs.length];
        itemOffsets = new int[strs.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = strs[i];
            int currentLength = labelFont.stringWidth(labels[i]);
            // maxLabelWidth starts at 0, so an empty label list leaves it 0 and itemWidth becomes
            // paddingX alone.
            if (maxLabelWidth < currentLength) {
                maxLabelWidth = currentLength;
            }
        }

        // Padding has to be set before computeLayout, which adds it to the font height and the
        // widest label.
        setPadding(2, 2); // 间距
        computeLayout();
        this.targetX = targetX;
        this.baseY = baseY;
        layoutItems();
    }

    public void computeLayout() {
        lineHeight = labelFont.getHeight() + paddingY;
        itemWidth = maxLabelWidth + paddingX;
    }

    public void resetOffsets() {
        if (itemOffsets != null) {
            for (int i = 0; i < itemOffsets.length; i++) {
                itemOffsets[i] = targetX;
            }
        }
    }

    public void layoutItems() {
        // Offsets start one item width left of zero and drop one more width per enabled item. With
        // itemWidth 40 and items 0 and 2 enabled this gives -40, -80, -80, so a disabled item
        // shares the next item's offset.
        int offset = -1 * itemWidth;
        if (itemOffsets != null) {
            for (int i = 0; i < itemOffsets.length; i++) {
                itemOffsets[i] = offset;
                if (enabled[i]) {
                    offset -= itemWidth;
                }
            }
        }
    }

    public void setPadding(int paddingX, int paddingY) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    public void paintItems(Graphics g) {
        // 限定绘制区域
        g.setClip(0, 0, 220, 220);
        g.setFont(labelFont);
        int y;

        // Recomputed on every paint, so a setPadding call takes effect on the next frame.
        computeLayout();
        g.setFont(labelFont);
        g.setColor(148, 150, 57);
        y = baseY;

        // y advances only for enabled items, so disabled entries leave no gap in the list.
        for (int i = 0; i < labels.length; i++) {
            if (!enabled[i]) {
                itemOffsets[i] = targetX;
                continue;
            }
            // Each paint adds half an item width and clamps at targetX; from -40 with itemWidth 40
            // the offset reaches 0 after two paints.
            itemOffsets[i] += itemWidth / 2;
            if (itemOffsets[i] > targetX) {
                itemOffsets[i] = targetX;
            }
            // Locked items are drawn white, the others black.
            // 画所有menu项
            if (locked[i]) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0, 0, 0);
            }
            g.drawString(labels[i], targetX, y, Graphics.TOP | Graphics.LEFT);
            // 画被选中框 外框
            if (current == i) {
                g.setColor(0, 0, 0);
                // The outline starts 5px left of and 2px above the text and is itemWidth + 8 wide,
                // so it ends 3px past the widest label's box.
                g.drawRoundRect(targetX - 5, y - 2, itemWidth + 8, lineHeight - 1, lineHeight / 2, lineHeight / 2);
                g.drawString(labels[i], targetX, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }

}
