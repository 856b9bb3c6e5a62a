package shape;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/** A corner size of a fixed number of pixels, whatever the bounds. */
public final class AbsoluteCornerSize implements CornerSize {
  private final float size;

  public AbsoluteCornerSize(float size) {
    this.size = size;
  }

  @Override
  public float getCornerSize(@NonNull RectF bounds) {
    return size;
  }
}
