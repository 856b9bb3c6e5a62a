package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.annotation.StyleRes;

import com.zennolix.mapsspeedlimits.R;

/**
 * Describes a 4 sided shape: the treatment and size of each of its 4 corners (rounded or cut) and
 * the treatment of each of its edges.
 *
 * <p>You can have different types of shapes at their corners by using the {@code cornerFamily}
 * attributes in combination with the {@code cornerSize} attributes.
 */
public class ShapeAppearanceModel {
  /** An interface to intercept a corner size and transform it to a new corner size. */
  public interface CornerSizeUnaryOperator {
    /** Returns the new size that should be used instead of the passed in size. */
    @NonNull
    CornerSize apply(@NonNull CornerSize cornerSize);
  }

  /** A corner size of half of the shape's dimension. */
  public static final CornerSize CORNER_HALF = new RelativeCornerSize(0.5f);

  /**
   * Each corner has a treatment and a separate size. The setXCorner(int, CornerSize) builder
   * setters keep both in step by setting the size after the treatment.
   */
  @NonNull CornerTreatment topLeftCorner;
  @NonNull CornerTreatment topRightCorner;
  @NonNull CornerTreatment bottomRightCorner;
  @NonNull CornerTreatment bottomLeftCorner;
  @NonNull CornerSize topLeftCornerSize;
  @NonNull CornerSize topRightCornerSize;
  @NonNull CornerSize bottomRightCornerSize;
  @NonNull CornerSize bottomLeftCornerSize;
  @NonNull EdgeTreatment leftEdge;
  @NonNull EdgeTreatment topEdge;
  @NonNull EdgeTreatment rightEdge;
  @NonNull EdgeTreatment bottomEdge;

  /**
   * The default model uses the factory's default corner with an absolute size of 0 on every
   * corner, and the factory's default edge on every edge.
   */
  public ShapeAppearanceModel() {
    topLeftCorner = ShapeTreatmentFactory.createDefaultCorner();
    topRightCorner = ShapeTreatmentFactory.createDefaultCorner();
    bottomRightCorner = ShapeTreatmentFactory.createDefaultCorner();
    bottomLeftCorner = ShapeTreatmentFactory.createDefaultCorner();

    topLeftCornerSize = new AbsoluteCornerSize(0);
    topRightCornerSize = new AbsoluteCornerSize(0);
    bottomRightCornerSize = new AbsoluteCornerSize(0);
    bottomLeftCornerSize = new AbsoluteCornerSize(0);

    topEdge = ShapeTreatmentFactory.createDefaultEdge();
    rightEdge = ShapeTreatmentFactory.createDefaultEdge();
    bottomEdge = ShapeTreatmentFactory.createDefaultEdge();
    leftEdge = ShapeTreatmentFactory.createDefaultEdge();
  }

  /**
   * Takes the builder's references as they are, so the treatment, size and edge objects are
   * shared, not copied. Later builder setter calls reassign the builder's own fields and leave
   * this model unchanged.
   */
  private ShapeAppearanceModel(@NonNull Builder builder) {
    this.topLeftCorner = builder.topLeftCorner;
    this.topRightCorner = builder.topRightCorner;
    this.bottomRightCorner = builder.bottomRightCorner;
    this.bottomLeftCorner = builder.bottomLeftCorner;

    this.topLeftCornerSize = builder.topLeftCornerSize;
    this.topRightCornerSize = builder.topRightCornerSize;
    this.bottomRightCornerSize = builder.bottomRightCornerSize;
    this.bottomLeftCornerSize = builder.bottomLeftCornerSize;

    this.topEdge = builder.topEdge;
    this.rightEdge = builder.rightEdge;
    this.bottomEdge = builder.bottomEdge;
    this.leftEdge = builder.leftEdge;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a builder with all the {@code ShapeAppearance} attributes loaded from the style
   * referenced by the given attributes.
   *
   * @param context A context used to access resource
   * @param attrs An AttributeSet used to retrieve the {@code ShapeAppearance} attributes.
   * @param defStyleAttr Style template to use.
   * @param defStyleRes Default shape style resource to use.
   * @see #builder()
   */
  @NonNull
  public static Builder builderFromAttributes(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    // Any corner with no size in the style gets 0 pixels.
    return builderFromAttributesDefault(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  /**
   * Creates a builder with all the {@code ShapeAppearance} attributes loaded from the style
   * referenced by the given attributes and the fallback value given for the default corner size if
   * not specified.
   *
   * @see #builderFromAttributes(Context, AttributeSet, int, int)
   */
  @NonNull
  public static Builder builderFromAttributesDefault(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      int defaultCornerSize) {
    // The int is taken as pixels and wrapped in an AbsoluteCornerSize.
    return builderFromAttributesTheme(context, attrs, defStyleAttr, defStyleRes,
        new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Creates a builder with all the {@code ShapeAppearance} attributes loaded from the style
   * referenced by the given attributes and the fallback {@link CornerSize} given for the default
   * corner size if not specified.
   */
  @NonNull
  public static Builder builderFromAttributesTheme(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      @NonNull CornerSize defaultCornerSize) {
    // Only the two style references are read here. The corner attributes are read from those
    // styles in builderFromStyleTheme.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialShape, defStyleAttr,
        defStyleRes);
    // 0 when the attribute is absent.
    int shapeAppearanceResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
    int shapeAppearanceOverlayResId =
        a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
    // Recycled before the styles are resolved, since only the two ids are needed from it.
    a.recycle();
    return builderFromStyleTheme(context, shapeAppearanceResId, shapeAppearanceOverlayResId,
        defaultCornerSize);
  }

  /**
   * Creates a builder with all the {@code ShapeAppearance} attributes loaded from the given {@code
   * styleResId}.
   *
   * @param context A context used to access resource.
   * @param shapeAppearanceResId A style resource id which contains all the {@code ShapeAppearance}
   *     attributes.
   * @param shapeAppearanceOverlayResId A style resource id which contains only the attributes to
   *     overlap the ShapeAppearance values from {@code shapeAppearanceResId}. A 0 value indicates
   *     that no overlap is needed.
   * @see #builder()
   */
  @NonNull
  public static Builder builderFromStyle(
      @NonNull Context context,
      int shapeAppearanceResId,
      int shapeAppearanceOverlayResId) {
    return builderFromStyleDefault(context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
  }

  /**
   * Creates a builder with all the {@code ShapeAppearance} attributes loaded from the given {@code
   * styleResId} with the given fallback value for the default corner size if not specified.
   *
   * @param context A context used to access resource.
   * @param shapeAppearanceResId A style resource id which contains all the {@code ShapeAppearance}
   *     attributes.
   * @param shapeAppearanceOverlayResId A style resource id which contains only the attributes to
   *     overlap the ShapeAppearance values from {@code shapeAppearanceResId}. A 0 value indicates
   *     that no overlap is needed.
   * @param defaultCornerSize The default size to use as a corner cut size or rounded corner radius
   *     when no corner size is specified.
   * @see #builder()
   * @see #builderFromStyle(Context, int, int)
   */
  @NonNull
  private static Builder builderFromStyleDefault(
      @NonNull Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId,
      @Px int defaultCornerSize) {
    return builderFromStyleTheme(context, shapeAppearanceResId, shapeAppearanceOverlayResId,
        new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Resolves a family and a size for each corner. A missing per-corner value falls back to the
   * shared cornerFamily or cornerSize, and a missing shared value falls back to 0 or
   * defaultCornerSize.
   */
  @NonNull
  private static Builder builderFromStyleTheme(
      @NonNull Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId,
      @NonNull CornerSize defaultCornerSize) {
    // If a parent ShapeAppearanceModel style is being applied, we create a wrapped context so
    // the theme values declared in it will be available in the current context when reading
    // attributes.
    Context wrappedContext = new ContextThemeWrapper(context, shapeAppearanceResId);
    // The overlay is applied over the base style, so where both define an attribute the overlay's
    // value is read.
    if (shapeAppearanceOverlayResId != 0) {
      wrappedContext = new ContextThemeWrapper(wrappedContext, shapeAppearanceOverlayResId);
    }
    // Get the ShapeAppearance attributes
    TypedArray a = wrappedContext.obtainStyledAttributes(R.styleable.ShapeAppearance);
    try {
      int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
      // A per-corner family falls back to the shared cornerFamily, and that falls back to 0.
      int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
      int cornerFamilyTopRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
      int cornerFamilyBottomRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
      int cornerFamilyBottomLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);

      // Sizes follow the same cascade: the per-corner value, else cornerSize, else
      // defaultCornerSize.
      CornerSize cornerSize = readCornerSize(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
      CornerSize cornerSizeTopLeft =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
      CornerSize cornerSizeTopRight =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
      CornerSize cornerSizeBottomRight =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
      CornerSize cornerSizeBottomLeft =
          readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

      // Each size is set after its family, so it replaces any size the created treatment carries.
      return new Builder()
          .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
          .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
          .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
          .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
    } finally {
      // Recycled even if reading or building throws.
      a.recycle();
    }
  }

  /**
   * A dimension becomes an absolute pixel size and a fraction becomes a relative size. A missing
   * value or any other type yields defaultValue.
   */
  @NonNull
  private static CornerSize readCornerSize(
      @NonNull TypedArray a, int index, @NonNull CornerSize defaultValue) {
    TypedValue value = a.peekValue(index);
    if (value == null) {
      return defaultValue;
    }
    if (value.type == TypedValue.TYPE_DIMENSION) {
      // The result is rounded to whole pixels, and a nonzero value gives at least 1. For example,
      // 4dp at density 2.0 gives 8.
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    }
    if (value.type == TypedValue.TYPE_FRACTION) {
      // With a base and parent base of 1, both "50%" and "50%p" read as 0.5.
      return new RelativeCornerSize(value.getFraction(1, 1));
    }
    return defaultValue;
  }

  @NonNull
  public EdgeTreatment getBottomEdge() {
    return bottomEdge;
  }

  @NonNull
  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  @NonNull
  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  @NonNull
  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  @NonNull
  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  @NonNull
  public EdgeTreatment getLeftEdge() {
    return leftEdge;
  }

  @NonNull
  public EdgeTreatment getRightEdge() {
    return rightEdge;
  }

  @NonNull
  public EdgeTreatment getTopEdge() {
    return topEdge;
  }

  @NonNull
  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  @NonNull
  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }

  @NonNull
  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  @NonNull
  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  /**
   * Returns true if this is a round rect family shape edge and it all corners are the same value.
   * If it is a different shape or has varying sides and corners it will return false.
   */
  public boolean isRoundRect(@NonNull RectF bounds) {
    // Only the exact EdgeTreatment class counts. Any subclass makes this false, even one that
    // draws straight edges.
    boolean edges =
        leftEdge.getClass().equals(EdgeTreatment.class)
            && rightEdge.getClass().equals(EdgeTreatment.class)
            && topEdge.getClass().equals(EdgeTreatment.class)
            && bottomEdge.getClass().equals(EdgeTreatment.class);

    // Sizes are compared by exact float equality after resolving against these bounds. Different
    // CornerSize kinds therefore match when they resolve to the same value.
    float cornerSize = topLeftCornerSize.getCornerSize(bounds);

    boolean cornerSizes =
        topRightCornerSize.getCornerSize(bounds) == cornerSize
            && bottomLeftCornerSize.getCornerSize(bounds) == cornerSize
            && bottomRightCornerSize.getCornerSize(bounds) == cornerSize;

    // Unlike the edge check, instanceof accepts subclasses of RoundedCornerTreatment.
    boolean cornerTypes =
        (topLeftCorner instanceof RoundedCornerTreatment)
            && (topRightCorner instanceof RoundedCornerTreatment)
            && (bottomRightCorner instanceof RoundedCornerTreatment)
            && (bottomLeftCorner instanceof RoundedCornerTreatment);

    return edges && cornerSizes && cornerTypes;
  }

  @NonNull
  public Builder toBuilder() {
    return new Builder(this);
  }

  /** Returns a copy of this object with all corner sizes set to the given size in pixels. */
  @NonNull
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    // Returns a new model and leaves this one unchanged. Corner treatments and edges carry over.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  @NonNull
  public ShapeAppearanceModel withCornerSize(@NonNull CornerSize cornerSizes) {
    return toBuilder().setAllCornerSizes(cornerSizes).build();
  }

  /**
   * Returns a copy of this object whose corner sizes are transformed by the given operator.
   */
  @NonNull
  public ShapeAppearanceModel transform(@NonNull CornerSizeUnaryOperator operator) {
    // The operator runs once per corner. Treatments and edges carry over unchanged.
    return toBuilder()
        .setTopLeftCornerSize(operator.apply(topLeftCornerSize))
        .setTopRightCornerSize(operator.apply(topRightCornerSize))
        .setBottomLeftCornerSize(operator.apply(bottomLeftCornerSize))
        .setBottomRightCornerSize(operator.apply(bottomRightCornerSize))
        .build();
  }

  /**
   * A mutable builder whose setters reassign a field and return this for chaining. Its defaults
   * match the no-argument model constructor.
   */
  public static final class Builder {
    @NonNull
    private CornerTreatment topLeftCorner = ShapeTreatmentFactory.createDefaultCorner();
    @NonNull
    private CornerTreatment topRightCorner = ShapeTreatmentFactory.createDefaultCorner();
    @NonNull
    private CornerTreatment bottomRightCorner = ShapeTreatmentFactory.createDefaultCorner();
    @NonNull
    private CornerTreatment bottomLeftCorner = ShapeTreatmentFactory.createDefaultCorner();

    @NonNull
    private CornerSize topLeftCornerSize = new AbsoluteCornerSize(0);
    @NonNull
    private CornerSize topRightCornerSize = new AbsoluteCornerSize(0);
    @NonNull
    private CornerSize bottomRightCornerSize = new AbsoluteCornerSize(0);
    @NonNull
    private CornerSize bottomLeftCornerSize = new AbsoluteCornerSize(0);

    @NonNull
    private EdgeTreatment topEdge = ShapeTreatmentFactory.createDefaultEdge();
    @NonNull
    private EdgeTreatment rightEdge = ShapeTreatmentFactory.createDefaultEdge();
    @NonNull
    private EdgeTreatment bottomEdge = ShapeTreatmentFactory.createDefaultEdge();
    @NonNull
    private EdgeTreatment leftEdge = ShapeTreatmentFactory.createDefaultEdge();

    public Builder() {}

    /**
     * Starts from the same treatment, size and edge objects as other, taken by reference.
     */
    public Builder(@NonNull ShapeAppearanceModel other) {
      this.topLeftCorner = other.topLeftCorner;
      this.topRightCorner = other.topRightCorner;
      this.bottomRightCorner = other.bottomRightCorner;
      this.bottomLeftCorner = other.bottomLeftCorner;

      this.topLeftCornerSize = other.topLeftCornerSize;
      this.topRightCornerSize = other.topRightCornerSize;
      this.bottomRightCornerSize = other.bottomRightCornerSize;
      this.bottomLeftCornerSize = other.bottomLeftCornerSize;

      this.topEdge = other.topEdge;
      this.rightEdge = other.rightEdge;
      this.bottomEdge = other.bottomEdge;
      this.leftEdge = other.leftEdge;
    }

    @NonNull
    public ShapeAppearanceModel build() {
      return new ShapeAppearanceModel(this);
    }

    /** Set all corners with the given absolute {@code size} in pixels. */
    @NonNull
    public Builder setAllCornerSizes(float size) {
      // Gives each corner its own AbsoluteCornerSize of size.
      return setTopLeftCornerSize(size)
          .setTopRightCornerSize(size)
          .setBottomRightCornerSize(size)
          .setBottomLeftCornerSize(size);
    }

    /** Set all corners with the given {@link CornerSize}. */
    @NonNull
    public Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
      // All four corners share this one CornerSize instance.
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }

    /** Set the bottom left corner with the given cornerFamily and size. */
    @NonNull
    public Builder setBottomLeftCorner(int cornerFamily, @NonNull CornerSize size) {
      // The treatment's own size is applied first and then replaced by size, so size always wins.
      return setBottomLeftCorner(ShapeTreatmentFactory.createCorner(cornerFamily)).setBottomLeftCornerSize(size);
    }

    /** Set the bottom left corner with the given corner edge implementation. */
    @NonNull
    public Builder setBottomLeftCorner(@NonNull CornerTreatment bottomLeftCorner) {
      this.bottomLeftCorner = bottomLeftCorner;
      // A rounded or cut treatment carries its own size, which replaces the corner size. Any other
      // treatment keeps the current size.
      float cornerSize = sizeOf(bottomLeftCorner);
      if (cornerSize != -1) {
        setBottomLeftCornerSize(cornerSize);
      }
      return this;
    }

    /** Set the bottom left corner size in pixels. */
    @NonNull
    public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
      this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
      return this;
    }

    /** Set the bottom left corner size with the given {@link CornerSize}. */
    @NonNull
    public Builder setBottomLeftCornerSize(@NonNull CornerSize bottomLeftCornerSize) {
      this.bottomLeftCornerSize = bottomLeftCornerSize;
      return this;
    }

    /** Set the bottom right corner with the given cornerFamily and size. */
    @NonNull
    public Builder setBottomRightCorner(int cornerFamily, @NonNull CornerSize size) {
      return setBottomRightCorner(ShapeTreatmentFactory.createCorner(cornerFamily))
          .setBottomRightCornerSize(size);
    }

    /** Set the bottom right corner with the given corner edge implementation. */
    @NonNull
    public Builder setBottomRightCorner(CornerTreatment bottomRightCorner) {
      this.bottomRightCorner = bottomRightCorner;
      // Same size carry-over as in setBottomLeftCorner(CornerTreatment).
      float cornerSize = sizeOf(bottomRightCorner);
      if (cornerSize != -1) {
        setBottomRightCornerSize(cornerSize);
      }
      return this;
    }

    /** Set the bottom right corner size in pixels. */
    @NonNull
    public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
      this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
      return this;
    }

    /** Set the bottom right corner size with the given {@link CornerSize}. */
    @NonNull
    public Builder setBottomRightCornerSize(@NonNull CornerSize bottomRightCornerSize) {
      this.bottomRightCornerSize = bottomRightCornerSize;
      return this;
    }

    /** Set the top left corner with the given cornerFamily and size. */
    @NonNull
    public Builder setTopLeftCorner(int cornerFamily, @NonNull CornerSize size) {
      return setTopLeftCorner(ShapeTreatmentFactory.createCorner(cornerFamily)).setTopLeftCornerSize(size);
    }

    /** Set the top left corner with the given corner edge implementation. */
    @NonNull
    public Builder setTopLeftCorner(@NonNull CornerTreatment topLeftCorner) {
      this.topLeftCorner = topLeftCorner;
      // Same size carry-over as in setBottomLeftCorner(CornerTreatment).
      float cornerSize = sizeOf(topLeftCorner);
      if (cornerSize != -1) {
        setTopLeftCornerSize(cornerSize);
      }
      return this;
    }

    /** Set the top left corner size in pixels. */
    @NonNull
    public Builder setTopLeftCornerSize(float topLeftCornerSize) {
      this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
      return this;
    }

    /** Set the top left corner size with the given {@link CornerSize}. */
    @NonNull
    public Builder setTopLeftCornerSize(@NonNull CornerSize topLeftCornerSize) {
      this.topLeftCornerSize = topLeftCornerSize;
      return this;
    }

    /** Set the top right corner with the given cornerFamily and size. */
    @NonNull
    public Builder setTopRightCorner(int cornerFamily, @NonNull CornerSize size) {
      return setTopRightCorner(ShapeTreatmentFactory.createCorner(cornerFamily))
          .setTopRightCornerSize(size);
    }

    /** Set the top right corner with the given corner edge implementation. */
    @NonNull
    public Builder setTopRightCorner(CornerTreatment topRightCorner) {
      this.topRightCorner = topRightCorner;
      // Same size carry-over as in setBottomLeftCorner(CornerTreatment).
      float cornerSize = sizeOf(topRightCorner);
      if (cornerSize != -1) {
        setTopRightCornerSize(cornerSize);
      }
      return this;
    }

    /** Set the top right corner size in pixels. */
    @NonNull
    public Builder setTopRightCornerSize(float topRightCornerSize) {
      this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
      return this;
    }

    /** Set the top right corner size with the given {@link CornerSize}. */
    @NonNull
    public Builder setTopRightCornerSize(@NonNull CornerSize topRightCornerSize) {
      this.topRightCornerSize = topRightCornerSize;
      return this;
    }

    // Size carried by a rounded or cut corner, or -1 for any other corner.
    private static float sizeOf(CornerTreatment corner) {
      if (corner instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) corner).radius;
      } else if (corner instanceof CutCornerTreatment) {
        return ((CutCornerTreatment) corner).size;
      }
      // A treatment whose own size is exactly -1 also reads as no size, so the corner size is left
      // unchanged.
      return -1;
    }
  }
}
