package shape;

/** A rounded corner. Its radius is -1 where the treatment carries no size of its own. */
public class RoundedCornerTreatment extends CornerTreatment {
  float radius = -1;

  public RoundedCornerTreatment() {}

  public RoundedCornerTreatment(float radius) {
    this.radius = radius;
  }
}
