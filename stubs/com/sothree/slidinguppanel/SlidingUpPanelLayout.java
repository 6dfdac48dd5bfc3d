// Stand-in for a sliding-up panel library: a layout of two children, the main view filling it and
// a panel over it whose shown part is given by the slide offset (0 collapsed, 1 fully open).
// There is no dragging or animation; a tap on the drag view toggles the panel.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);

        void onPanelAnchored(View panel);
    }

    private float slideOffset;
    private float anchorPoint;
    private int panelHeight;
    private Drawable shadowDrawable;
    private PanelSlideListener panelSlideListener;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Kept only; no shadow is drawn. */
    public void setShadowDrawable(Drawable drawable) {
        shadowDrawable = drawable;
    }

    /** Fraction of the height from the top where the panel's top stops when anchored. */
    public void setAnchorPoint(float anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    /** Height of the panel still showing when collapsed. */
    public void setPanelHeight(int height) {
        panelHeight = height;
        layoutPanel();
    }

    /**
     * A tap on the view collapses an open panel and expands a collapsed one, to the anchor point
     * when that lies between 0 and 1, else fully.
     */
    public void setDragView(View dragView) {
        dragView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded()) {
                    collapsePane();
                } else if (anchorPoint > 0 && anchorPoint < 1) {
                    expandPane(anchorPoint);
                } else {
                    expandPane();
                }
            }
        });
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public void expandPane() {
        slideTo(1);
        if (panelSlideListener != null) panelSlideListener.onPanelExpanded(getPanel());
    }

    public void expandPane(float anchorPoint) {
        slideTo(Math.max(0, Math.min(1, 1 - anchorPoint)));
        if (panelSlideListener != null) panelSlideListener.onPanelAnchored(getPanel());
    }

    public void collapsePane() {
        slideTo(0);
        if (panelSlideListener != null) panelSlideListener.onPanelCollapsed(getPanel());
    }

    /** True while the panel is open or anchored. */
    public boolean isExpanded() {
        return slideOffset > 0;
    }

    private void slideTo(float offset) {
        slideOffset = offset;
        layoutPanel();
        if (panelSlideListener != null) panelSlideListener.onPanelSlide(getPanel(), offset);
    }

    private View getPanel() {
        return getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0);
        if (main != null) main.layout(0, 0, r - l, b - t);
        placePanel(r - l, b - t);
    }

    /** Moves the panel to its new place now when the layout has been laid out, else at layout. */
    private void layoutPanel() {
        if (isLaidOut()) placePanel(getWidth(), getHeight());
    }

    /** Puts the panel's top at height - max(panelHeight, offset * height). */
    private void placePanel(int width, int height) {
        View panel = getPanel();
        if (panel == null) return;
        int top = height - Math.max(panelHeight, (int) (slideOffset * height));
        panel.layout(0, top, width, top + height);
    }
}
