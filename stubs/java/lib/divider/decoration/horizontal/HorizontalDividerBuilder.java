// Stand-in for the RecyclerView divider library (lib.divider.decoration.horizontal): written from this app's calls; not the library's code.
package lib.divider.decoration.horizontal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds an ItemDecoration for a horizontal list: a gap of the given size to the right of each
 * item but the last, painted in the given colour.
 */
public class HorizontalDividerBuilder {
    private final Context context;
    private int color;
    private int sizeResId;

    public HorizontalDividerBuilder(Context context) {
        this.context = context;
    }

    public HorizontalDividerBuilder color(int color) {
        this.color = color;
        return this;
    }

    public HorizontalDividerBuilder sizeResId(int sizeResId) {
        this.sizeResId = sizeResId;
        return this;
    }

    public RecyclerView.ItemDecoration build() {
        final int size = context.getResources().getDimensionPixelSize(sizeResId);
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (hasGapAfter(view, parent, state)) {
                    outRect.set(0, 0, size, 0);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (!hasGapAfter(child, parent, state)) {
                        continue;
                    }
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                    int top = child.getTop() + Math.round(child.getTranslationY());
                    int bottom = child.getBottom() + Math.round(child.getTranslationY());
                    c.drawRect(left, top, left + size, bottom, paint);
                }
            }

            private boolean hasGapAfter(View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
            }
        };
    }
}
