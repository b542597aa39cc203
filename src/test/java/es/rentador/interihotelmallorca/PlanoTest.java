package es.rentador.interihotelmallorca;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J9: the floor plan draws, marks, answers taps, filters by sector and locates a stand. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanoTest extends AppTest {

    /** A shape the plan drew: kind, paint, and its bounds on the screen. */
    static class Shape {
        String kind;
        int color;
        Paint.Style style;
        RectF bounds;
        Bitmap bitmap;
    }

    /** Draws the view as the screen does and records every stand, mark and drawing element it draws. */
    static class Recorder extends Canvas {
        final Bitmap bitmap;
        final List<Shape> shapes = new ArrayList<Shape>();

        Recorder(View view) {
            this(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        private Recorder(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        private void record(String kind, RectF bounds, Paint paint, Bitmap bitmap) {
            Shape shape = new Shape();
            shape.kind = kind;
            shape.color = paint == null ? 0 : paint.getColor();
            shape.style = paint == null ? null : paint.getStyle();
            shape.bounds = new RectF(bounds);
            getMatrix().mapRect(shape.bounds);
            shape.bitmap = bitmap;
            shapes.add(shape);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            record("rect", new RectF(left, top, right, bottom), paint, null);
            super.drawRect(left, top, right, bottom, paint);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            record("path", bounds, paint, null);
            super.drawPath(path, paint);
        }

        @Override
        public void drawOval(RectF oval, Paint paint) {
            record("oval", oval, paint, null);
            super.drawOval(oval, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            record("bitmap", new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight()), paint, bitmap);
            super.drawBitmap(bitmap, left, top, paint);
        }

        /** The outlines drawn, in the order of the modules and then of the drawing's rectangles. */
        List<Shape> outlines() {
            List<Shape> found = new ArrayList<Shape>();
            for (Shape shape : shapes) {
                if (shape.kind.equals("rect") || shape.kind.equals("path")) {
                    found.add(shape);
                }
            }
            return found;
        }

        List<Shape> filled(int color) {
            List<Shape> found = new ArrayList<Shape>();
            for (Shape shape : shapes) {
                if (shape.color == color && shape.style == Paint.Style.FILL_AND_STROKE) {
                    found.add(shape);
                }
            }
            return found;
        }
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap at x, y, then the draw that follows it. */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(view, MotionEvent.ACTION_UP, t, t + 50, x, y);
        new Recorder(view);
    }

    private static PlanoFragment plan(MainActivity activity) {
        return (PlanoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void addExhibitorOnStand(int id, String name, String stand) throws Exception {
        JSONObject row = new JSONObject(server.table("Expositor").getJSONObject(3).toString());
        server.table("Expositor").put(row.put("IdExpositor", id).put("NombreComercial", name).put("Stand", stand));
    }

    @Test
    public void planDrawsTheStandsWithTheirMarksAndATapOpensTheExhibitor() throws Exception {
        MainActivity activity = startMain();
        DatabaseHelper db = new DatabaseHelper(activity);
        db.getDatabase().execSQL("insert into expositorfavorito (idexpositor) values (2)");
        db.getDatabase().execSQL("insert into expositorvisitado (idexpositor) values (3)");
        openOption(activity, "Plano");
        PlanoView view = plan(activity).planoView;

        Recorder screen = new Recorder(view);
        FileOutputStream out = new FileOutputStream("target/plano.png");
        screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        int favourites = 0, visited = 0, circles = 0;
        for (Shape shape : screen.shapes) {
            if (shape.bitmap == view.bitmapFavorito) favourites++;
            if (shape.bitmap == view.bitmapCheck) visited++;
            if (shape.kind.equals("oval") && shape.color == Color.RED) circles++;
        }
        assertEquals(server.table("Modulo").length() + 1, screen.outlines().size());  // and the drawing's rectangle
        assertEquals(1, favourites);
        assertEquals(1, visited);
        assertEquals(1, circles);  // A1, featured

        Shape a1 = screen.outlines().get(0);
        tap(view, a1.bounds.centerX(), a1.bounds.centerY());
        Button exhibitor = (Button) plan(activity).getView().findViewById(R.id.btnPlanoExpo);
        assertEquals(View.VISIBLE, exhibitor.getVisibility());
        assertEquals("Balear Tech Solutions", exhibitor.getText().toString());
        exhibitor.performClick();
        idle();
        assertEquals("expositor1", activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
    }

    @Test
    public void aTapHitsTheStandDrawnUnderItAfterZoomAndPan() throws Exception {
        MainActivity activity = startMain();
        openOption(activity, "Plano");
        PlanoView view = plan(activity).planoView;
        Button exhibitor = (Button) plan(activity).getView().findViewById(R.id.btnPlanoExpo);
        RectF before = new Recorder(view).outlines().get(1).bounds;  // A2

        // Double tap on an empty spot, then drag the plan by (30, 50).
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, 150, 300);
        touch(view, MotionEvent.ACTION_UP, t, t + 50, 150, 300);
        touch(view, MotionEvent.ACTION_DOWN, t + 150, t + 150, 150, 300);
        touch(view, MotionEvent.ACTION_UP, t + 150, t + 200, 150, 300);
        t += 1000;
        touch(view, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, t, t + 200, 115, 125);
        touch(view, MotionEvent.ACTION_MOVE, t, t + 400, 130, 150);
        touch(view, MotionEvent.ACTION_UP, t, t + 600, 130, 150);
        RectF after = new Recorder(view).outlines().get(1).bounds;
        assertEquals(2 * before.width(), after.width(), 0.01f);
        assertTrue(!after.contains(before.centerX(), before.centerY()));

        tap(view, before.centerX(), before.centerY());
        assertEquals(View.GONE, exhibitor.getVisibility());
        tap(view, after.left + 2, after.bottom - 2);
        assertEquals("Hoteles del Mediterráneo", exhibitor.getText().toString());
    }

    @Test
    public void shapePointsCutTheNotchOrTheDiagonalAtItsCorner() {
        PlanoView view = new PlanoView(RuntimeEnvironment.getApplication(), new ArrayList<Modulo>(), new ArrayList<ElementoDibujo>(), "");
        float x = 10, y = 20, w = 40, h = 30, lx = 8, ly = 6;
        PointF[] corners = {new PointF(x, y), new PointF(x + w, y), new PointF(x + w, y + h), new PointF(x, y + h)};
        for (int type : new int[]{1, 2, 3, 4, 11, 12, 13, 14}) {
            List<PointF> points = view.shapePoints(type, x, y, w, h, lx, ly);
            PointF cut = corners[type % 10 - 1];
            float area = 0;
            for (int i = 0; i < points.size(); i++) {
                PointF a = points.get(i), b = points.get((i + 1) % points.size());
                area += a.x * b.y - b.x * a.y;
                assertTrue("type " + type, !(a.equals(cut.x, cut.y)));
            }
            float expected = type < 10 ? w * h - lx * ly : w * h - lx * ly / 2;
            assertEquals("type " + type, expected, Math.abs(area) / 2, 0.001f);
            assertEquals("type " + type, type < 10 ? 6 : 5, points.size());
        }
    }

    @Test
    public void aStandWithADashOffersEachExhibitorOfItAndIsLocatedFromTheExhibitor() throws Exception {
        addExhibitorOnStand(5, "Excursiones Formentor", "C1");
        MainActivity activity = startMain();
        openOption(activity, "Plano");
        PlanoView view = plan(activity).planoView;

        Shape c1c2 = new Recorder(view).outlines().get(3);
        tap(view, c1c2.bounds.centerX() - 5, c1c2.bounds.centerY() - 2);
        Spinner exhibitors = (Spinner) plan(activity).getView().findViewById(R.id.spnPlanoExpositores);
        assertEquals(View.VISIBLE, exhibitors.getVisibility());
        assertEquals(Arrays.asList(activity.getString(R.string.seleccione_expositor), "Viajes Tramuntana", "Excursiones Formentor"),
                Arrays.asList(exhibitors.getAdapter().getItem(0), exhibitors.getAdapter().getItem(1), exhibitors.getAdapter().getItem(2)));
        exhibitors.setSelection(2);
        idle();
        assertEquals("expositor5", activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag());

        // The exhibitor on stand C1 opened from its own card: its plan shows C1-C2 filled.
        Intent intent = new Intent();
        intent.putExtra(Config.PACKAGE + ".idexpositor", 5);
        activity.onNewIntent(intent);
        idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.expo_action_plano, 0);
        idle();
        assertEquals("planoexpositor", activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
        View located = plan(activity).planoView;
        List<Shape> filled = new Recorder(located).filled(Color.RED);
        assertEquals(1, filled.size());
        assertEquals(2f, filled.get(0).bounds.width() / filled.get(0).bounds.height(), 0.05f);
        assertTrue(new RectF(0, 0, located.getWidth(), located.getHeight()).contains(filled.get(0).bounds));
    }

    @Test
    public void sectorFilterMarksItsStandsAndNoneWhenNoStandMatches() throws Exception {
        Config.TIENE_FILTRO_SECTOR_EXPOSITORES = true;
        server.table("Sector").put(new JSONObject().put("IdSector", 4).put("Codigo", "04")
                .put("DescripcionEs", "Congresos").put("DescripcionEn", "Congresses").put("DescripcionCa", "Congressos"));
        MainActivity activity = startMain();
        openOption(activity, "Plano");
        PlanoView view = plan(activity).planoView;
        ActionBar bar = activity.getSupportActionBar();  // in list mode, or the selections below throw

        bar.setSelectedNavigationItem(position(activity, 1));
        idle();
        assertEquals(Arrays.asList("A1", "A2"), view.destacados);
        assertEquals(Arrays.asList("A1"), view.circulados);
        assertEquals(2, new Recorder(view).filled(Color.GREEN).size());

        bar.setSelectedNavigationItem(position(activity, 4));
        idle();
        assertNull(view.destacados);
        assertNull(view.circulados);
        assertEquals(0, new Recorder(view).filled(Color.GREEN).size());

        bar.setSelectedNavigationItem(0);
        idle();
        assertEquals(Arrays.asList("A1"), view.circulados);
    }

    /** The dropdown position of the sector: 0 is "all sectors". */
    private static int position(MainActivity activity, int idSector) {
        for (int i = 0; i < activity.sectors.size(); i++) {
            if (activity.sectors.get(i).IdSector == idSector) {
                return i + 1;
            }
        }
        throw new AssertionError("no sector " + idSector + " in the dropdown");
    }
}
