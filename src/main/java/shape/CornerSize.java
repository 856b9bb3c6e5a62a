package shape;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/** The size of a corner, resolved against the bounds of the shape it belongs to. */
public interface CornerSize {
  float getCornerSize(@NonNull RectF bounds);
}
