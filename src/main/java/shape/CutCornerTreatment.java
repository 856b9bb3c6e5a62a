package shape;

/** A cut corner. Its size is -1 where the treatment carries no size of its own. */
public class CutCornerTreatment extends CornerTreatment {
  float size = -1;

  public CutCornerTreatment() {}

  public CutCornerTreatment(float size) {
    this.size = size;
  }
}
