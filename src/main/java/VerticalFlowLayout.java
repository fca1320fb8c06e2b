import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Stacks the visible components top to bottom at their preferred sizes. Every component is placed
 * with its own preferred width; none is stretched.
 */
class VerticalFlowLayout implements LayoutManager2 {
	protected int verticalMargin, horizontalMargin, gap, alignment;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	// Create a VerticalFlowLayout with specified margins and gap
	public VerticalFlowLayout(int verticalMargin, int horizontalMargin, int gap,
			int alignment) {
		this.verticalMargin = verticalMargin;
		this.horizontalMargin = horizontalMargin;
		this.gap = gap;
		this.alignment = alignment;
	}

	// Create a VerticalFlowLayout with default margins and gap
	public VerticalFlowLayout() {
		this(5, 5, 5, ALIGN_LEFT);
	}

	// This method does the actual layout
	public void layoutContainer(Container c) {
		Insets insets = c.getInsets();
		Dimension size = c.getSize();
		int numcomponents = c.getComponentCount();

		int x = insets.left + horizontalMargin, y = insets.top + verticalMargin;

		for (int i = 0; i < numcomponents; i++) {
			Component component = c.getComponent(i);
			if (component.isVisible() == false)
				continue;
			Dimension pref = component.getPreferredSize();
			int componentx = x;
			switch (alignment) {
				// Centering splits the width left between the insets and margins. With width
				// 200, insets 0, margin 5 and pref 100, x is 5 + 45 = 50.
				case ALIGN_CENTER: componentx = x + (size.width - insets.left - insets.right - 2 * horizontalMargin - pref.width) / 2; break;
				case ALIGN_RIGHT: componentx = size.width - insets.right - horizontalMargin - pref.width; break;
				default: componentx = x;
			}
			component.setBounds(componentx, y, pref.width, pref.height);
			// Invisible components take neither height nor gap.
			y += pref.height + gap;
		}
	}

	// A method required by the LayoutManager2 interface
	public Dimension preferredLayoutSize(Container c) {
		return computeSize(c, 1);
	}

	// A method required by the LayoutManager2 interface
	public Dimension minimumLayoutSize(Container c) {
		return computeSize(c, 2);
	}

	// A method required by the LayoutManager2 interface
	public Dimension maximumLayoutSize(Container c) {
		return computeSize(c, 3);
	}

	// This is the method that does the computation for us and returns
	// the min, max, or preferred size of the container, depending on
	// the value of the flag it is passed.
	protected Dimension computeSize(Container c, int flag) {
		int numcomponents = c.getComponentCount();
		Dimension size = new Dimension(0, 0); 
		Insets insets = c.getInsets();
		int n = 0;

		for (int i = 0; i < numcomponents; i++) {
			Component component = c.getComponent(i);
			if (component.isVisible() == false)
				continue;
			n++;
			Dimension d;
			if (flag == 1)
				d = component.getPreferredSize();
			else if (flag == 2)
				d = component.getMinimumSize();
			else
				d = component.getMaximumSize();
			if (d.width > size.width)
				size.width = d.width;
			size.height += d.height;
		}

		size.width += insets.left + insets.right + 2 * horizontalMargin;
		size.height += insets.top + insets.bottom + 2 * verticalMargin;
		// Gaps only go between visible components, so one component adds none.
		if (n > 1)
			size.height += (n - 1) * gap;

		return size;
	}

	// These methods are required by the LayoutManager2 interface but are
	// irrelevant to this layout manager.
	public void addLayoutComponent(String s, Component c) {
	}

	public void addLayoutComponent(Component c, Object o) {
	}

	public void removeLayoutComponent(Component c) {
	}

	public void invalidateLayout(Container c) {
	}

	/**
	 * Both alignments return 0.5, whatever alignment was set.
	 */
	public float getLayoutAlignmentX(Container c) {
		return .5f;
	}

	public float getLayoutAlignmentY(Container c) {
		return .5f;
	}
}
