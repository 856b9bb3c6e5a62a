package shape;

/** How a corner of a shape is drawn. The base treatment is a plain corner. */
public class CornerTreatment {}
