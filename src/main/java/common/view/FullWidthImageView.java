/*
 * Lets ImageView measure normally and then sets the height equal to the measured width. In a 120
 * px column the view is 120 by 120, whatever the image's shape; super.onMeasure must run first,
 * since getMeasuredWidth is only valid after it.
 */
package common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A square shelf thumbnail: its height follows its measured width.
 */
public class FullWidthImageView extends ImageView {

    public FullWidthImageView(Context context) {
        super(context);
    }

    public FullWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
