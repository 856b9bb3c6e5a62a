package shape;

import androidx.annotation.NonNull;

/** Creates corner and edge treatments; corner family 0 is rounded and 1 is cut. */
public final class ShapeTreatmentFactory {
  private static final int CORNER_FAMILY_CUT = 1;

  private ShapeTreatmentFactory() {}

  @NonNull
  public static CornerTreatment createDefaultCorner() {
    return new RoundedCornerTreatment();
  }

  @NonNull
  public static EdgeTreatment createDefaultEdge() {
    return new EdgeTreatment();
  }

  /** Any family other than cut gives a rounded corner. */
  @NonNull
  public static CornerTreatment createCorner(int cornerFamily) {
    if (cornerFamily == CORNER_FAMILY_CUT) {
      return new CutCornerTreatment();
    }
    return new RoundedCornerTreatment();
  }
}
