/*
 * Moves and resizes a circular avatar in a CoordinatorLayout as a Toolbar it depends on moves.
 * Each time the toolbar changes, computeLayout captures the starting geometry, and then
 * onDependentViewChanged compares the toolbar's current Y with that captured Y. Above a threshold
 * the avatar stays full size and only follows vertically. Below it, the avatar shrinks and slides
 * toward the toolbar's start inset.
 */
package com.priratra.utils.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.priratra.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AvatarImageBehavior extends CoordinatorLayout.Behavior<CircleImageView> {

    /**
     * Geometry fields use zero to mean not yet captured. computeLayout fills each one on the first
     * call that measures a nonzero value and keeps it after that.
     */
    private float toolbarY;
    private int targetY;
    private int toolbarHalfHeight;
    private int avatarHeight;
    private int centerX;
    private int minX;
    private Context context;
    private float collapseRatio;
    private float borderWidth;

    public AvatarImageBehavior(Context context, AttributeSet attrs) {
        super();
        this.context = context;
        if (attrs != null) {
            // borderWidth stays 0 when the attribute is absent, and it sets the smallest size the
            // avatar shrinks to.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AvatarImageBehavior);
            borderWidth = attributes.getDimension(R.styleable.AvatarImageBehavior_civ_border_width, 0);
            attributes.recycle();
        }
        init();
    }

    private void init() {
        setup();
    }

    private void setup() {
    }

    private void computeLayout(CircleImageView imageView, View nextChild) {
        if (targetY == 0) {
            targetY = (int) nextChild.getY();
        }
        if (toolbarHalfHeight == 0) {
            toolbarHalfHeight = nextChild.getHeight() / 2;
        }
        if (avatarHeight == 0) {
            avatarHeight = imageView.getHeight();
        }
        if(centerX == 0){
            centerX = (int) (imageView.getX() + ((imageView.getWidth() / 2)));
        }
        if(minX == 0){
            // minX is where the fully shrunk avatar's center lands: the toolbar content inset plus
            // half the border.
            minX = context.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_content_inset_material)+(int)borderWidth/2;
        }
        if(toolbarY == 0){
            toolbarY = nextChild.getY();
        }
        if(collapseRatio == 0){
            // Example: height 100, border 4, targetY 300 and half toolbar height 28 give 96 / 544
            // ≈ 0.18, so shrinking starts once the toolbar's Y falls under 18% of its captured
            // value.
            collapseRatio = ((float)(imageView.getHeight()-borderWidth)) / (2 * (targetY - toolbarHalfHeight));
        }

    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CircleImageView child, View dependency) {
        return (dependency instanceof Toolbar);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CircleImageView child, View dependency) {
        computeLayout(child, dependency);
        int currentAnimateY = (int) toolbarY;
        // This ratio is 1 while the toolbar sits at its captured Y and falls toward 0 as its Y
        // approaches 0.
        float collapseRate = dependency.getY() / currentAnimateY;
        if (collapseRate < collapseRatio) { // shrink the avatar and move it toward the toolbar's start
            // currentRate runs from 0 at the threshold to 1 when the toolbar's Y reaches 0, and it
            // scales both the sideways slide and the size loss.
            float currentRate = ((collapseRatio - collapseRate) / collapseRatio);
            float horizontalRate = child.getHeight() / 2 + (centerX - minX) * currentRate;
            float verticalRate = child.getHeight() / 2 + (1.0f - collapseRate) * (targetY - toolbarHalfHeight);
            child.setX(centerX - horizontalRate);
            child.setY(targetY - verticalRate);
            // With the example above, currentRate 1 gives 100 - 96 = 4, so the avatar ends as wide
            // as its border.
            float deltaSize = (avatarHeight-borderWidth) * currentRate;
            int newHeight = (int) (avatarHeight - deltaSize);
            CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            cp.width = newHeight;
            cp.height = newHeight;
            child.setLayoutParams(cp);
        }else{ // keep the avatar at full size and follow the toolbar vertically
            // Uses the cached full height, because getHeight may still report a shrunk size until
            // the new layout params are applied.
            float verticalRate = avatarHeight / 2 + (1.0f - collapseRate) * (targetY - toolbarHalfHeight);
            child.setX(centerX - child.getWidth() / 2);
            child.setY(targetY - verticalRate);
            CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            cp.width = avatarHeight;
            cp.height = avatarHeight;
            child.setLayoutParams(cp);
        }
        return true;
    }
}
