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
   * The helper rewrites child params from their percentages before measuring and restores them
   * after layout.
   */
  private final PercentLayoutHelper a = new PercentLayoutHelper(this);
  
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
  
  protected a a()
  {
    // -1 is MATCH_PARENT, so a child added without params fills the parent on both axes.
    return new a(-1, -1);
  }
  
  protected ViewGroup.LayoutParams generateDefaultLayoutParams()
  {
    return a();
  }
  
  public a generateLayoutParams(AttributeSet attrs)
  {
    return new a(getContext(), attrs);
  }
  
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Restores the params rewritten in onMeasure, so the next measure starts again from the
    // declared percentages.
    this.a.restoreOriginalParams();
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Percentages must be applied before the base pass, because RelativeLayout measures from the
    // params as they stand.
    this.a.adjustChildren(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // If the helper reports a child measured too small, the layout is measured once more.
    if (this.a.handleMeasuredStateTooSmall()) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  
  public static class a
    extends RelativeLayout.LayoutParams
    implements PercentLayoutHelper.PercentLayoutParams
  {
    private PercentLayoutHelper.PercentLayoutInfo a;
    
    public a(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      this.a = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
    }
    
    public a(int width, int height)
    {
      super(width, height);
    }
    
    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo()
    {
      // Params built from plain sizes carry no percentage info. An empty object is created on
      // first request, so this never returns null.
      if (this.a == null) {
        this.a = new PercentLayoutHelper.PercentLayoutInfo();
      }
      return this.a;
    }
    
    protected void setBaseAttributes(TypedArray array, int widthAttr, int heightAttr)
    {
      PercentLayoutHelper.fetchWidthAndHeight(this, array, widthAttr, heightAttr);
    }
  }
}
