/*
 * A RelativeLayout whose children can be sized by percentage attributes, with the percent logic
 * delegated to a PercentLayoutHelper. Before each measure, the helper rewrites the children's
 * params from their percent info. If it then reports a child measured too small, the layout
 * measures a second time. After layout, the helper puts the original params back, so the rewritten
 * sizes never outlive one pass. The nested LayoutParams carry the percent info, read from XML
 * attributes or created empty on first request.
 */
package android.support.percent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import android.support.percent.PercentLayoutHelper;

public class PercentRelativeLayout
  extends RelativeLayout
{
  /**
   * One helper per layout, shared by onMeasure and onLayout, since it holds the rewritten params
   * between adjustChildren and restoreOriginalParams.
   */
  private final PercentLayoutHelper helper = new PercentLayoutHelper(this);
  
  public PercentRelativeLayout(Context context)
  {
    super(context);
  }
  
  public PercentRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }
  
  protected LayoutParams createDefaultLayoutParams()
  {
    // A child added without params fills the parent on both axes.
    return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }
  
  protected ViewGroup.LayoutParams generateDefaultLayoutParams()
  {
    return createDefaultLayoutParams();
  }
  
  public LayoutParams generateLayoutParams(AttributeSet attrs)
  {
    return new LayoutParams(getContext(), attrs);
  }
  
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Runs after the parent has placed the children with the adjusted sizes; restoring earlier
    // would lay them out with the unadjusted params.
    this.helper.restoreOriginalParams();
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Must come before super.onMeasure, so RelativeLayout measures children with the
    // percent-derived sizes.
    this.helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // A second measure happens only when the helper asks for it after the first pass.
    if (this.helper.handleMeasuredStateTooSmall()) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  
  public static class LayoutParams
    extends RelativeLayout.LayoutParams
    implements PercentLayoutHelper.PercentLayoutParams
  {
    private PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo;
    
    public LayoutParams(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      // Runs after the super constructor has already called setBaseAttributes; params built from
      // width and height keep this null until getPercentLayoutInfo creates an empty info.
      this.percentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
    }
    
    public LayoutParams(int width, int height)
    {
      super(width, height);
    }
    
    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo()
    {
      // Created lazily, so callers get a non-null info even for params built in code.
      if (this.percentLayoutInfo == null) {
        this.percentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
      }
      return this.percentLayoutInfo;
    }
    
    /**
     * Skips the base reading of the width and height attributes and lets the helper read them
     * instead.
     */
    protected void setBaseAttributes(TypedArray array, int widthAttr, int heightAttr)
    {
      PercentLayoutHelper.fetchWidthAndHeight(this, array, widthAttr, heightAttr);
    }
  }
}
