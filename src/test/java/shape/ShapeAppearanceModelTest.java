/*
 * Checks ShapeAppearanceModel built from styles, from attributes naming styles, and from its
 * builder, all against 100×60 bounds. The sizes are read back through getCornerSize(bounds). The
 * checks cover the corner treatments, the round-rect test, and that resize and transform return
 * new models and leave the original alone.
 */
package shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.zennolix.mapsspeedlimits.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeAppearanceModelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RectF bounds = new RectF(0, 0, 100, 60);

    private void assertCutWithHalfTopLeft(ShapeAppearanceModel model) {
        // Eight dp are converted with the display metrics, so the check holds at any density.
        float eightDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, app.getResources().getDisplayMetrics());
        assertTrue(model.getTopLeftCorner() instanceof CutCornerTreatment);
        assertTrue(model.getTopRightCorner() instanceof CutCornerTreatment);
        assertTrue(model.getBottomRightCorner() instanceof CutCornerTreatment);
        assertTrue(model.getBottomLeftCorner() instanceof CutCornerTreatment);
        // 30 is half of 60, the height and shorter side of the bounds.
        assertEquals(30, model.getTopLeftCornerSize().getCornerSize(bounds), 0);
        assertEquals(eightDp, model.getTopRightCornerSize().getCornerSize(bounds), 0);
        assertEquals(eightDp, model.getBottomRightCornerSize().getCornerSize(bounds), 0);
        assertEquals(eightDp, model.getBottomLeftCornerSize().getCornerSize(bounds), 0);
    }

    @Test
    public void buildsFromAStyleWithAnOverlay() {
        // The overlay changes the top-left size only; the other corners keep the base style's cut
        // and 8 dp.
        assertCutWithHalfTopLeft(ShapeAppearanceModel.builderFromStyle(app, R.style.ShapeCut8, R.style.ShapeTopLeftHalf).build());
    }

    @Test
    public void buildsFromTheStylesThatAttributesName() {
        // Both styles are named through attributes; the default style attribute and resource are
        // 0.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shapeAppearance, "@style/ShapeCut8")
                .addAttribute(R.attr.shapeAppearanceOverlay, "@style/ShapeTopLeftHalf")
                .build();
        assertCutWithHalfTopLeft(ShapeAppearanceModel.builderFromAttributes(app, attrs, 0, 0).build());
    }

    @Test
    public void roundRectIsRoundedCornersOfOneSizeWithPlainEdges() {
        // Passes 0 as the overlay.
        ShapeAppearanceModel rounded = ShapeAppearanceModel.builderFromStyle(app, R.style.ShapeRounded4, 0).build();
        assertTrue(rounded.isRoundRect(bounds));
        // A rounded treatment that carries its own radius sets that corner's size.
        assertFalse(rounded.toBuilder().setTopLeftCorner(new RoundedCornerTreatment(6)).build().isRoundRect(bounds));
        // A cut corner, or the corner the factory makes from 1, also makes the shape stop counting
        // as a round rect.
        assertFalse(rounded.toBuilder().setTopLeftCorner(new CutCornerTreatment()).build().isRoundRect(bounds));
        assertFalse(rounded.toBuilder().setTopLeftCorner(ShapeTreatmentFactory.createCorner(1)).build().isRoundRect(bounds));
    }

    @Test
    public void resizingAndTransformingGiveNewModels() {
        ShapeAppearanceModel model = ShapeAppearanceModel.builder().setAllCornerSizes(4).build();

        ShapeAppearanceModel resized = model.withCornerSize(ShapeAppearanceModel.CORNER_HALF);
        ShapeAppearanceModel doubled = model.transform(size -> new AbsoluteCornerSize(size.getCornerSize(bounds) * 2));

        // The half size comes to 30 on these bounds, against 4 before.
        assertEquals(30, resized.getBottomLeftCornerSize().getCornerSize(bounds), 0);
        assertEquals(8, doubled.getTopRightCornerSize().getCornerSize(bounds), 0);
        // The source model still reports 4, so both calls built new models.
        assertEquals(4, model.getBottomLeftCornerSize().getCornerSize(bounds), 0);
        assertEquals(4, model.getTopRightCornerSize().getCornerSize(bounds), 0);
        // Transform replaces sizes only; the corner treatment objects are shared.
        assertSame(model.getTopLeftCorner(), doubled.getTopLeftCorner());
    }
}
