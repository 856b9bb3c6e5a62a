package shape;

/** How an edge of a shape is drawn. The base treatment is a straight edge. */
public class EdgeTreatment {}
