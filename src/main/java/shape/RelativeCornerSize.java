package shape;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/** A corner size that is a fraction of the shape's smaller dimension; 0.5 gives half of it. */
public final class RelativeCornerSize implements CornerSize {
  private final float percent;

  public RelativeCornerSize(float percent) {
    this.percent = percent;
  }

  @Override
  public float getCornerSize(@NonNull RectF bounds) {
    return percent * Math.min(bounds.width(), bounds.height());
  }
}
