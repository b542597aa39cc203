/*
 * Checks the floor plan by drawing PlanoView into Recorder, a Canvas that logs every rectangle,
 * path, oval and bitmap with its paint colour and its bounds mapped through the canvas matrix, so
 * assertions work in screen pixels. Robolectric's native graphics mode makes the drawing, the
 * matrix and Path.computeBounds real. Taps and drags go through touch as MotionEvents, and tap
 * draws again afterwards. Data comes from AppTest's server tables and helpers; tests insert rows
 * or set Config before the plan opens so that it reads them. activity and view must be set, by
 * openPlan or by the test, before plan(), top() or tap() run.
 */
package es.rentador.interihotelmallorca;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import es.rentador.interihotelmallorca.model.DatabaseHelper;
import es.rentador.interihotelmallorca.model.ElementoDibujo;
import es.rentador.interihotelmallorca.model.Modulo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The floor plan draws, marks, answers taps, filters by sector and locates a stand. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanoTest extends AppTest {
    /**
     * Set by openPlan or by a test; plan() and top() read the container of this activity.
     */
    private MainActivity activity;
    /**
     * The plan tap() touches and redraws; it must point at the plan now shown.
     */
    private PlanoView view;

    /** Draws the plan as the screen does, and records each outline, circle and mark with its colour and bounds on the screen. */
    static class Recorder extends Canvas {
        final PlanoView view;
        final Bitmap bitmap;
        /**
         * Each entry is {kind, colour as an Integer, bounds}. The colour is 0 when no paint was
         * given, which is how bitmaps are recorded, so marks are found only with of(kind, 0).
         */
        final List<Object[]> shapes = new ArrayList<Object[]>();

        /**
         * super(bitmap) draws into the bitmap, so the picture can also be saved as a PNG.
         */
        private Recorder(PlanoView view, Bitmap bitmap) {
            super(bitmap);
            this.view = view;
            this.bitmap = bitmap;
        }

        static Recorder draw(PlanoView view) {
            // The bitmap is sized from the view's current width and height, so the view must
            // already be laid out; a zero size makes createBitmap throw.
            Recorder screen = new Recorder(view, Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(screen);
            return screen;
        }

        private void record(String kind, RectF bounds, Paint paint) {
            // mapRect changes bounds in place, taking them from the view's coordinates to bitmap
            // pixels after its translate, scale and rotate. A rotated shape gives its axis-aligned
            // box, so a stand turned 45 degrees records a box larger than itself.
            getMatrix().mapRect(bounds);
            shapes.add(new Object[]{kind, paint == null ? 0 : paint.getColor(), bounds});
        }

        /** The bounds of what was drawn of that kind ("outline", "circle", "favourite", "visited"), in that colour (0 for any). */
        List<RectF> of(String kind, int color) {
            List<RectF> found = new ArrayList<RectF>();
            for (Object[] shape : shapes) {
                // shape[1] is a boxed Integer and color is autoboxed, so equals compares values;
                // with color 0, every colour matches.
                if (shape[0].equals(kind) && (color == 0 || shape[1].equals(color))) {
                    found.add((RectF) shape[2]);
                }
            }
            return found;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Rectangles and paths both count as outlines, so of("outline") lists plain and shaped
            // stands together, in drawing order.
            record("outline", new RectF(left, top, right, bottom), paint);
            super.drawRect(left, top, right, bottom, paint);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            record("outline", bounds, paint);
            super.drawPath(path, paint);
        }

        @Override
        public void drawOval(RectF oval, Paint paint) {
            // Copied because record maps the rectangle in place and would otherwise change the
            // caller's RectF.
            record("circle", new RectF(oval), paint);
            super.drawOval(oval, paint);
        }

        @Override
        public void drawBitmap(Bitmap mark, float left, float top, Paint paint) {
            // Marks are told apart by identity with the view's two bitmaps; any other bitmap is
            // recorded as "bitmap". The bounds are the bitmap's own size at left, top, mapped
            // later in record.
            record(mark == view.bitmapFavorito ? "favourite" : mark == view.bitmapCheck ? "visited" : "bitmap",
                    new RectF(left, top, left + mark.getWidth(), top + mark.getHeight()), null);
            super.drawBitmap(mark, left, top, paint);
        }
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        // metaState 0. down is the gesture's down time and is shared by all events of one gesture,
        // while at is each event's own time.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap at x, y, then the draw that follows it. */
    private void tap(float x, float y) {
        // The up comes 50 ms after the down, at the same point, with the same down time.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(view, MotionEvent.ACTION_UP, t, t + 50, x, y);
        Recorder.draw(view);
    }

    private void openPlan() throws Exception {
        activity = startMain();
        openOption(activity, "Plano");
        view = plan().planoView;
    }

    private PlanoFragment plan() {
        // Casts whatever fragment fills the container, so it throws ClassCastException if another
        // screen is on top.
        return (PlanoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String top() {
        // The tag of the fragment in the container, used to check which screen a click opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag();
    }

    private static List<Float> corner(RectF rect) {
        // Only the top left corner, so a mark and the stand it sits on compare equal even though
        // their sizes differ.
        return Arrays.asList(rect.left, rect.top);
    }

    @Test
    public void planDrawsTheStandsWithTheirMarksAndATapOpensTheExhibitor() throws Exception {
        activity = startMain();
        DatabaseHelper db = new DatabaseHelper(activity);
        // Favourite and visited rows go in before the plan opens, so that they are there when it
        // is built.
        db.getDatabase().execSQL("insert into expositorfavorito (idexpositor) values (2)");
        db.getDatabase().execSQL("insert into expositorvisitado (idexpositor) values (4)");
        openOption(activity, "Plano");
        view = plan().planoView;

        Recorder screen = Recorder.draw(view);
        // Saves the rendered plan to target/plano.png for viewing; nothing asserts on the file.
        FileOutputStream out = new FileOutputStream("target/plano.png");
        screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The assertions below index these outlines in drawing order as A1, A2, B1 and C1-C2.
        List<RectF> outlines = screen.of("outline", 0);
        assertEquals(server.table("Modulo").length() + 1, outlines.size());  // and the drawing's rectangle
        assertEquals(corner(outlines.get(1)), corner(screen.of("favourite", 0).get(0)));  // A2
        assertEquals(corner(outlines.get(3)), corner(screen.of("visited", 0).get(0)));  // C1-C2
        // The red circle of a featured stand encloses A1's whole box, so contains() holds.
        assertTrue(screen.of("circle", Color.RED).get(0).contains(outlines.get(0)));  // A1, featured

        Button exhibitor = (Button) plan().getView().findViewById(R.id.btnPlanoExpo);
        RectF b1 = outlines.get(2);  // turned 45 degrees about its top left corner
        // A sixth of the width left of the box's centre. The box is the axis-aligned bound of the
        // turned stand, so this tests that the hit test follows the rotation and still picks B1's
        // exhibitor.
        tap(b1.centerX() - b1.width() / 6, b1.centerY());  // inside it, left of where it would be unturned
        assertEquals("Sabores de Mallorca", exhibitor.getText().toString());
        tap(outlines.get(0).centerX(), outlines.get(0).centerY());
        assertEquals("Balear Tech Solutions", exhibitor.getText().toString());
        // The button opens the exhibitor of the last tapped stand. idle() lets the fragment
        // transaction run before top() reads its tag.
        exhibitor.performClick();
        idle();
        assertEquals("expositor1", top());
    }

    @Test
    public void aTapHitsTheStandDrawnUnderItAfterZoomAndPan() throws Exception {
        openPlan();
        Button exhibitor = (Button) plan().getView().findViewById(R.id.btnPlanoExpo);
        // A2's outline before zooming, in screen pixels.
        RectF before = Recorder.draw(view).of("outline", 0).get(1);  // A2

        // Double tap on an empty spot, then drag the plan by (30, 50).
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, 150, 300);
        touch(view, MotionEvent.ACTION_UP, t, t + 50, 150, 300);
        touch(view, MotionEvent.ACTION_DOWN, t + 150, t + 150, 150, 300);
        touch(view, MotionEvent.ACTION_UP, t + 150, t + 200, 150, 300);
        // A second later, so the drag starts as a gesture of its own, well apart from the double
        // tap.
        t += 1000;
        // The drag goes from (100, 100) to (130, 150) in two equal steps, with one down time t for
        // all its events.
        touch(view, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, t, t + 200, 115, 125);
        touch(view, MotionEvent.ACTION_MOVE, t, t + 400, 130, 150);
        touch(view, MotionEvent.ACTION_UP, t, t + 600, 130, 150);
        RectF after = Recorder.draw(view).of("outline", 0).get(1);
        // The double tap doubled the scale: A2 is now twice as wide, to within 0.01 px.
        assertEquals(2 * before.width(), after.width(), 0.01f);
        // After the zoom and the pan, A2 no longer covers its old centre, so the taps below check
        // that touches are mapped back through the same transform.
        assertTrue(!after.contains(before.centerX(), before.centerY()));

        tap(before.centerX(), before.centerY());
        // The old spot hits no stand, and the exhibitor button hides.
        assertEquals(View.GONE, exhibitor.getVisibility());
        // Two pixels inside the new bottom left corner of A2 selects its exhibitor.
        tap(after.left + 2, after.bottom - 2);
        assertEquals("Hoteles del Mediterráneo", exhibitor.getText().toString());
    }

    @Test
    public void shapePointsCutTheNotchOrTheDiagonalAtItsCorner() {
        // A plan with no modules, no drawing elements and an empty string, built only to call
        // shapePoints.
        PlanoView plan = new PlanoView(RuntimeEnvironment.getApplication(), new ArrayList<Modulo>(), new ArrayList<ElementoDibujo>(), "");
        float x = 10, y = 20, w = 40, h = 30, lx = 8, ly = 6;
        PointF[] corners = {new PointF(x, y), new PointF(x + w, y), new PointF(x + w, y + h), new PointF(x, y + h)};
        // type % 10 - 1 picks the corner in the order of corners: top left, top right, bottom
        // right, bottom left. For example, 13 gives index 2, the point (50, 50).
        for (int type : new int[]{1, 2, 3, 4, 11, 12, 13, 14}) {
            List<PointF> points = plan.shapePoints(type, x, y, w, h, lx, ly);
            PointF cut = corners[type % 10 - 1];
            float area = 0;
            for (int i = 0; i < points.size(); i++) {
                PointF a = points.get(i), b = points.get((i + 1) % points.size());
                // Shoelace sum: twice the signed area of the polygon, halved and made positive
                // below so the winding direction doesn't matter.
                area += a.x * b.y - b.x * a.y;
                // No point may lie on the corner that is cut away.
                assertTrue("type " + type, !a.equals(cut.x, cut.y));
            }
            // w*h is 1200 and lx*ly is 48: types 1-4 cut a rectangular notch, leaving 1152 with 6
            // points, and types 11-14 cut a diagonal triangle, leaving 1176 with 5 points.
            assertEquals("type " + type, type < 10 ? w * h - lx * ly : w * h - lx * ly / 2, Math.abs(area) / 2, 0.001f);
            assertEquals("type " + type, type < 10 ? 6 : 5, points.size());
        }
    }

    @Test
    public void aStandWithADashOffersEachExhibitorOfItAndIsLocatedFromTheExhibitor() throws Exception {
        // Copies the fourth Expositor row through its JSON text, so the original row is left as it
        // was, then adds it as exhibitor 5 on stand C1.
        JSONObject row = new JSONObject(server.table("Expositor").getJSONObject(3).toString());
        server.table("Expositor").put(row.put("IdExpositor", 5).put("NombreComercial", "Excursiones Formentor").put("Stand", "C1"));
        openPlan();

        RectF c1c2 = Recorder.draw(view).of("outline", 0).get(3);
        // A point near the centre of C1-C2. The stand now has two exhibitors, and the spinner
        // lists both.
        tap(c1c2.centerX() - 5, c1c2.centerY() - 2);
        Spinner exhibitors = (Spinner) plan().getView().findViewById(R.id.spnPlanoExpositores);
        // Item 0 is not an exhibitor; items 1 and 2 are the two exhibitors of C1-C2.
        assertEquals(3, exhibitors.getAdapter().getCount());
        assertEquals("Viajes Tramuntana", exhibitors.getAdapter().getItem(1));
        assertEquals("Excursiones Formentor", exhibitors.getAdapter().getItem(2));
        // Item 2 is exhibitor 5, the one added above, and choosing it opens that exhibitor's
        // screen.
        exhibitors.setSelection(2);
        idle();
        assertEquals("expositor5", top());

        // Located from the exhibitor on stand C1, as its card and a conference open the plan: C1-C2 is filled.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, PlanoFragment.newInstance(-1, "C1"), "planoexpositor").commit();
        idle();
        PlanoView located = plan().planoView;
        // Only the located stand is drawn as a red outline.
        List<RectF> filled = Recorder.draw(located).of("outline", Color.RED);
        assertEquals(1, filled.size());
        assertEquals(2f, filled.get(0).width() / filled.get(0).height(), 0.05f);  // C1-C2 is 20 by 10
        // The filled stand is wholly on screen, with its top left corner at the view's centre to
        // within a pixel.
        assertTrue(new RectF(0, 0, located.getWidth(), located.getHeight()).contains(filled.get(0)));
        assertEquals(located.getWidth() / 2f, filled.get(0).left, 1f);  // C1 at the centre
        assertEquals(located.getHeight() / 2f, filled.get(0).top, 1f);

        // The menu is built again while the located plan is shown, as a screen added on top does:
        // the drawer it locked is unlocked when it goes.
        assertTrue(!activity.drawerToggle.isDrawerIndicatorEnabled());
        activity.supportInvalidateOptionsMenu();
        idle();
        // Removing the located plan must bring the drawer indicator back.
        activity.getSupportFragmentManager().beginTransaction().remove(plan()).commit();
        idle();
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
    }

    @Test
    public void sectorFilterMarksItsStandsAndNoneWhenNoStandMatches() throws Exception {
        // A static flag, set before the activity starts so that the action bar gets the sector
        // dropdown.
        Config.TIENE_FILTRO_SECTOR_EXPOSITORES = true;
        // Sector 4 has no stands, which gives the case where nothing matches.
        server.table("Sector").put(new JSONObject().put("IdSector", 4).put("Codigo", "04")
                .put("DescripcionEs", "Congresos").put("DescripcionEn", "Congresses").put("DescripcionCa", "Congressos"));
        openPlan();
        ActionBar bar = activity.getSupportActionBar();  // in list mode, or the selections below throw

        // Sector 1 marks A1 and A2 in green.
        bar.setSelectedNavigationItem(position(1));
        idle();
        assertEquals(2, Recorder.draw(view).of("outline", Color.GREEN).size());  // A1 and A2
        assertEquals(1, Recorder.draw(view).of("circle", Color.RED).size());  // A1, featured in it

        bar.setSelectedNavigationItem(position(4));
        idle();
        // No stand matches sector 4: no green outline, and no featured circle either.
        assertEquals(0, Recorder.draw(view).of("outline", Color.GREEN).size());
        assertEquals(0, Recorder.draw(view).of("circle", Color.RED).size());

        // Position 0 shows all sectors again, and the featured circle comes back.
        bar.setSelectedNavigationItem(0);
        idle();
        assertEquals(1, Recorder.draw(view).of("circle", Color.RED).size());
    }

    /** The dropdown position of the sector: 0 is "all sectors". */
    private int position(int idSector) {
        // activity.sectors holds the dropdown's entries after the first, hence i + 1; a sector
        // that isn't there fails the test.
        for (int i = 0; i < activity.sectors.size(); i++) {
            if (activity.sectors.get(i).IdSector == idSector) {
                return i + 1;
            }
        }
        throw new AssertionError("no sector " + idSector + " in the dropdown");
    }
}
