/*
 * Sizes an ImageView so that its drawable keeps its own width-to-height proportion. The
 * constructor reads a fit mode, two size ratios and an optional ancestor id from XML attributes.
 * onMeasure takes the content area from the incoming specs minus padding. It may shrink that area
 * to a fraction of a named ancestor's size. It then scales the drawable's intrinsic size to fill
 * the width, the height or both, and hands EXACTLY specs to ImageView's own measurement.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Both flags come from the one fit attribute, so a fit value of 3 sets both and a value of 0
     * sets neither.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Fraction of the named ancestor's width used as a cap. The default of 1 counts as unset, but
     * once either ratio differs from 1 both caps are applied, and a ratio of 1 then caps at the
     * full ancestor size.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The attributes are read through the AspectRatioImageView styleable with defStyle as the
        // default style attribute, and the array must be recycled once every value has been read.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);
        // The fit flags: bit 1 fits the width, bit 2 fits the height
        fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no ancestor is named, so the ancestor cap is skipped.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Returns the TypedArray to the framework's pool, so no getter may run on it after this
        // line.
        array.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content box before any ancestor cap; the size is used whatever the spec mode is.
        double maxWidth = widthSize - paddingWidth;
        double maxHeight = heightSize - paddingHeight;
        boolean widthRatioSet = widthRatio != 1;
        boolean heightRatioSet = heightRatio != 1;
        boolean maxSizeSet = widthRatioSet || heightRatioSet;
        // The ancestor walk runs only when an id is given and at least one ratio differs from 1.
        if (parentId != View.NO_ID && maxSizeSet) {
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View parentView = (View)parent;
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // An explicit pixel size in the layout params wins, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the size the ancestor last
                        // measured.
                        int parentWidth = lp.width > 0 ? lp.width :
                            parentView.getMeasuredWidth();
                        int parentHeight = lp.height > 0 ? lp.height :
                            parentView.getMeasuredHeight();
                        // For example, a widthRatio of 0.5, an ancestor 400 wide and padding of 20
                        // gives a cap of 180, which only ever lowers maxWidth and is ignored when
                        // not positive.
                        double scaledMaxWidth = widthRatio * parentWidth - paddingWidth;
                        double scaledMaxHeight = heightRatio * parentHeight - paddingHeight;
                        if (scaledMaxWidth > 0 && maxWidth > scaledMaxWidth) {
                            maxWidth = scaledMaxWidth;
                        }
                        if (scaledMaxHeight > 0 && maxHeight > scaledMaxHeight) {
                            maxHeight = scaledMaxHeight;
                        }
                    }
                    // The search stops at the first ancestor with a matching id, even when its
                    // layout params are null.
                    break;
                }
                parent = parentView.getParent();
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
                if (fitWidth && fitHeight) {
                        final double dWidth = drawable.getIntrinsicWidth();
                    final double dHeight = drawable.getIntrinsicHeight();
                    // Drawable without an intrinsic size: use the default measurement
                    if (dWidth <= 0 || dHeight <= 0) {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                            return;
                    }
                    // The smaller scale factor keeps both sides inside the box: a 200x100 drawable
                    // in a 300x300 box gives factors 1.5 and 3, so 1.5 is used and the result is
                    // 300x150.
                    double ratio = Math.min(Math.abs(maxWidth / dWidth),
                        Math.abs(maxHeight / dHeight));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    final int adjustedWidth = (int) (dWidth * ratio + 0.5);
                    final int adjustedHeight = (int) (dHeight * ratio + 0.5);
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(adjustedWidth + paddingWidth,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(adjustedHeight + paddingHeight,
                                    View.MeasureSpec.EXACTLY)
                    );
            } else if (fitWidth) {
                        // Width mode keeps the parent's width spec and derives the height: a
                        // 200x100 drawable with maxWidth 300 gives a height of 150 plus vertical
                        // padding.
                        final double dWidth = drawable.getIntrinsicWidth();
                        if (dWidth > 0) {
                                final double dHeight = drawable.getIntrinsicHeight();
                            final int adjustedHeight = (int) (0.5 + (maxWidth * dHeight / dWidth));
                            super.onMeasure(
                                    widthMeasureSpec,
                                    View.MeasureSpec.makeMeasureSpec(adjustedHeight + paddingHeight,
                                            View.MeasureSpec.EXACTLY));
                        } else {
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                } else if (fitHeight) {
                // Height mode mirrors width mode, deriving the width from maxHeight and keeping
                // the parent's height spec.
                final double dHeight = drawable.getIntrinsicHeight();
                if (dHeight > 0) {
                    final double dWidth = drawable.getIntrinsicWidth();
                    final int adjustedWidth = (int) (0.5 + (maxHeight * dWidth / dHeight));
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(adjustedWidth + paddingWidth,
                                    View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither fit flag is set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no proportion to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
