/*
 * Draws a floor plan of stands (Modulo) and extra drawing elements on a canvas, scaled by zoom
 * about a focus point and shifted by a pan offset, and lets the user pan, pinch, double-tap and
 * tap a stand. Touch handlers only change state (zoom, focus, offset, tap point) and call
 * invalidate. onDraw paints everything and also hit-tests a pending tap, reporting the stand under
 * it to the registered listener. Map units are multiplied by escala to get canvas units, and
 * toMapX/toMapY turn a screen point back into map units. The stand matching the selected name is
 * centred on the first draw.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import es.rentador.interihotelmallorca.model.ElementoDibujo;
import es.rentador.interihotelmallorca.model.Modulo;

import java.util.ArrayList;
import java.util.List;

public class PlanoView extends View {
	private Context contexto;
	/**
	 * Decoded once in the four-argument constructor and drawn at a stand's top-left corner when
	 * its name is listed.
	 */
	Bitmap bitmapFavorito;
	Bitmap bitmapCheck;
	private OnStandSelectedListener listener;
	/**
	 * May stay null. favoritos and visitados are matched against names as stored, while destacados
	 * and circulados are matched against the upper-cased name.
	 */
	List<String> favoritos;
	List<String> visitados;
	List<String> destacados;
	List<String> circulados;
	/**
	 * Screen position of the last single tap, -1 until a tap happens; it is only acted on while
	 * tocado is true.
	 */
	float tapX=-1;
	float tapY=-1;
	/**
	 * Pivot of canvas.scale in screen pixels, set by pinch and by double tap.
	 */
	float focusX=0;
	float focusY=0;
	/**
	 * Multiplier from map units to canvas units, applied to every module and element coordinate.
	 */
	private int escala=Config.FACTOR_ESCALA_PLANO;
	private int escalaFuente=Config.FACTOR_FUENTE_PLANO;
	List<Modulo> modulos=new ArrayList<Modulo>();
	List<ElementoDibujo> elementos=new ArrayList<ElementoDibujo>();
	/**
	 * Empty means nothing is preselected; otherwise stands match on the text before the first '-'.
	 */
	String nombreSeleccionado="";
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Pan in pre-zoom canvas units, applied by translate after the scale in onDraw.
	 */
	private float offsetX=0.0f;
	private float offsetY=0.0f;
	/**
	 * Map position of the preselected stand, used once to centre the view.
	 */
	private double posX=0;
	private double posY=0;
	/**
	 * Pointer whose movement drives panning; onScroll looks up its index in each event.
	 */
	private int activePointerId=MotionEvent.INVALID_POINTER_ID;

	private ScaleGestureDetector scaleDetector;
	/**
	 * Replaced in the four-argument constructor by screen width / 1280; pinching keeps it between
	 * minZoom and maxZoom.
	 */
	private float zoom=1.0f;
	private float maxZoom=8.0f;
	private float minZoom=0.2f;
	//TODO parametrizar colores
	int colorElegido=Color.BLUE;
	int colorSeleccionado=Color.RED;
	int colorDestacado=Color.GREEN;

	/**
	 * Set by a single tap and cleared at the end of each draw, so a tap is hit-tested in one
	 * onDraw pass only.
	 */
	private boolean tocado=false;
	/**
	 * _id of the tapped stand, 0 for none. It is reset on every tap, so one pass reports at most
	 * one stand.
	 */
	private int idSeleccionado=0;
	private GestureDetectorCompat gestureDetector;
	/**
	 * True until the first draw that has a selected name, so centring happens only once.
	 */
	private boolean centrar=true;
	
	/**
	 * Undoes the onDraw transform for a screen x. The first part equals focus +
	 * (coord-focus)/zoom, which undoes the scale; then the pan is removed and the result is
	 * divided by escala. Example: zoom 2, focusX 100 and coord 300 give 200; with offsetX 50 and
	 * escala 10 that becomes 15.
	 */
	float toMapX(float coord){
		return (((coord-(coord-focusX)*(zoom-1)/zoom)-offsetX)/escala);
    }
	
	float toMapY(float coord){
		return (((coord-(coord-focusY)*(zoom-1)/zoom)-offsetY)/escala);
    }
	
	//TODO mover a otra clase
	List<PointF> shapePoints(int type, float x, float y, float width, float height, float lx, float ly){
		List<PointF> retValue = new ArrayList<PointF>();
		switch (type) {
			case 0:
				//Cuadrado
				retValue.add(new PointF(x,y));
				retValue.add(new PointF(x + width,y));
				retValue.add(new PointF(x + width,y + height));
				retValue.add(new PointF(x,y + height));
				break;
			case 1:
				//L
				retValue.add(new PointF(x,y + ly));
				retValue.add(new PointF(x + lx,y + ly));
				retValue.add(new PointF(x + lx,y));
				retValue.add(new PointF(x + width,y));
				retValue.add(new PointF(x + width,y + height));
				retValue.add(new PointF(x,y + height));
				break;
			case 2:
				//Al reves
				retValue.add(new PointF(x,y));
				retValue.add(new PointF(x + width - lx,y));
				retValue.add(new PointF(x + width - lx,y + ly));
				retValue.add(new PointF(x + width,y + ly));
				retValue.add(new PointF(x + width,y + height));
				retValue.add(new PointF(x,y + height));
				break;
			case 3:
				//3
				retValue.add(new PointF(x,y));
				retValue.add(new PointF(x + width,y));
				retValue.add(new PointF(x + width,y + height - ly));
				retValue.add(new PointF(x + width - lx,y + height - ly));
				retValue.add(new PointF(x + width - lx,y + height));
				retValue.add(new PointF(x,y + height));
				break;
			case 4:
				//4
				retValue.add(new PointF(x,y));
				retValue.add(new PointF(x + width,y));
				retValue.add(new PointF(x + width,y + height));
				retValue.add(new PointF(x + lx,y + height));
				retValue.add(new PointF(x + lx,y + height - ly));
				retValue.add(new PointF(x,y + height - ly));
				break;
			case 11:
				//L gira
				retValue.add(new PointF(x,y + ly));
				retValue.add(new PointF(x + lx,y));
				retValue.add(new PointF(x + width,y));
				retValue.add(new PointF(x + width,y + height));
				retValue.add(new PointF(x,y + height));
				break;
			case 12:
				//Al reves gira
				retValue.add(new PointF(x,y));
				retValue.add(new PointF(x + width - lx,y));
				retValue.add(new PointF(x + width,y + ly));
				retValue.add(new PointF(x + width,y + height));
				retValue.add(new PointF(x,y + height));
				break;
			case 13:
				//3 gira
				retValue.add(new PointF(x,y));
				retValue.add(new PointF(x + width,y));
				retValue.add(new PointF(x + width,y + height - ly));
				retValue.add(new PointF(x + width - lx,y + height));
				retValue.add(new PointF(x,y + height));
				break;
			case 14:
				//4 gira
				retValue.add(new PointF(x,y));
				retValue.add(new PointF(x + width,y));
				retValue.add(new PointF(x + width,y + height));
				retValue.add(new PointF(x + lx,y + height));
				retValue.add(new PointF(x,y + height - ly));
				break;
		}
		
		return retValue;
	}
	
	/**
	 * Chains to the three-argument constructor for the scale detector, then stores the data and
	 * sets zoom from the screen width: 720 px gives 0.5625. It also loads the icons and creates
	 * the gesture detector. seleccionado must be non-null because it is split below.
	 */
	public PlanoView(Context c, List<Modulo> mods, List<ElementoDibujo> elems, String seleccionado) {
	    this(c, null,0);
	    contexto=c;
	    this.modulos=mods;
	    this.nombreSeleccionado=seleccionado;
	    this.elementos=elems;
	    //Ajustamos zoom al tamaño de  pantalla
	    this.zoom=AppUtils.getScreenWidth(c)/1280.00f;
	    Resources res = getResources();
	    bitmapFavorito= BitmapFactory.decodeResource(res, R.drawable.favorito_plano);
	    bitmapCheck= BitmapFactory.decodeResource(res, R.drawable.check_plano);
	    gestureDetector=new GestureDetectorCompat(c,new PlanoGestureListener());
	    // Compares the text before the first '-', so a stand "A12-2" matches a selection "A12".
	    // The last match wins, and with no match posX/posY stay 0.
	    for (Modulo m:mods ){
	    		if (m.Nombre.split("-")[0].equals(seleccionado.split("-")[0])){
	    			posX=m.posx;
	    			posY=m.posy;
	    		}
	    }
	}
	
	/**
	 * Creates only the scale detector; icons, data and the gesture detector are set by the
	 * four-argument constructor that chains here.
	 */
	public PlanoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.contexto=context;
	    scaleDetector = new ScaleGestureDetector(context, new PlanoScaleListener());
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Centres once, on the first draw, because width and height are 0 before layout. The half
		// view is divided by zoom, as translate works in pre-scale units (focus is still 0 here).
		// With posX 10, escala 20, a 720 px view and zoom 1, offsetX = -(200-360) = 160. Later
		// draws keep the user's pan.
		if (centrar && !nombreSeleccionado.equals("")){
			offsetY=-((((int)posY)*escala)-(getHeight()/2)/zoom);
			offsetX=-((((int)posX)*escala)-(getWidth()/2)/zoom);
			centrar=false;
		}
		// Scale comes before translate, so offsets are in pre-zoom units; this is why onScroll
		// divides pixel moves by zoom.
		canvas.scale(zoom, zoom,focusX,focusY);
		canvas.translate(offsetX, offsetY);
		// Rebuilt on every draw; colour and style are reset for each stand before its outline is
		// chosen.
		Paint rectPaint = new Paint();

		rectPaint.setColor(Color.BLACK);
		rectPaint.setStrokeWidth(2.0f);
		rectPaint.setStyle(Paint.Style.STROKE);
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		// Size in canvas units, so labels grow and shrink with zoom.
		textPaint.setTextSize(5*1);
		textPaint.setColor(Color.BLACK);
		
		for (Modulo m:modulos){
			float x=(float)(m.posx*escala);
    		float y=(float)(m.posy*escala);
    		float x2=(float)((m.posx+m.x)*escala);
    		float y2=(float)((m.posy+m.y)*escala);
    		// The tap goes to map units and back through escala, so it can be compared with x..x2
    		// and y..y2. It is computed even when no tap is pending.
    		float tapXs=toMapX(tapX)*escala;
    		float tapYs=toMapY(tapY)*escala;
    		if (m.angulo !=0){
    			// The module is drawn rotated about (x,y) below, so the tap is turned back by the
    			// same angle about that point before it is compared with the unrotated rectangle.
    			double a=Math.toRadians(m.angulo);
    			float dx=tapXs-x;
    			float dy=tapYs-y;
    			tapXs=(float)(x+dx*Math.cos(a)+dy*Math.sin(a));
    			tapYs=(float)(y-dx*Math.sin(a)+dy*Math.cos(a));
    		}
    		
    		//Comprobamos click para avisar al listener
			if (tocado && idSeleccionado==0 && tapXs>x&& tapXs<x2&& tapYs>y&& tapYs<y2 ){
				// Bounds are strict, so a tap exactly on an edge misses. Setting idSeleccionado
				// stops later stands in this pass from matching too. The listener must already be
				// registered by the time a tap lands on a stand.
				idSeleccionado=m._id;
				listener.onStandSelected(m);
				tocado=false;
			}
			
	    	//Pintamos iconos
	    	if (favoritos!=null && favoritos.contains(m.Nombre)){
	    		// Icons are drawn before the outline and in the unrotated frame, at the stand's
	    		// top-left corner.
	    		canvas.drawBitmap(bitmapFavorito,x, y, textPaint );
	    	}
	    	//Pintamos iconos
	    	if (visitados!=null && visitados.contains(m.Nombre)){
	    		canvas.drawBitmap(bitmapCheck,x, y, textPaint );
	    	}
	    	
	    	// Ring drawn 5 canvas units outside the stand's bounds in the selection colour.
	    	if (circulados!=null && circulados.contains(m.Nombre.toUpperCase())){
	    		rectPaint.setColor(colorSeleccionado);
				rectPaint.setStyle(Paint.Style.STROKE);
	    		canvas.drawOval(new RectF(x-5,y-5,x2+5,y2+5), rectPaint);
	    	}
	    	
    		// Undoes any colour and style change made for the ring, so each stand starts with a
    		// black outline.
    		rectPaint.setStyle(Paint.Style.STROKE);
			rectPaint.setColor(Color.BLACK);
    	
	    	// The name-prefix selection takes priority over destacados, and the tapped stand below
	    	// overrides both with colorElegido.
	    	if (!this.nombreSeleccionado.equals("") && m.Nombre.split("-")[0].equals(nombreSeleccionado.split("-")[0])){
	    		rectPaint.setColor(colorSeleccionado);
	    		rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    	}else if (destacados!=null && destacados.contains(m.Nombre.toUpperCase())){
	    		rectPaint.setColor(colorDestacado);
	    		rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    	}
	    	//modulo elegido
	    	if (idSeleccionado!=0 && m._id==idSeleccionado){
	    		rectPaint.setColor(colorElegido);
	    		rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
	    	
	    	//Cuadrado
	    	
			if (m.angulo !=0){
				// Rotates about the stand's top-left corner. The matching restore comes after the
				// label, so the label rotates with the shape.
				canvas.save(); 
				canvas.rotate((float)m.angulo,x,y);
			}
			
			// lp 0 draws a plain rectangle; other values are shape types whose points are in map
			// units and are scaled one by one here.
			if (m.lp==0){
				canvas.drawRect(x, y,x2,y2, rectPaint);
			}else{
				List<PointF> points=shapePoints(m.lp,(float)m.posx,(float)m.posy,(float)m.x,(float)m.y,(float)m.lx,(float)m.ly);
				Path p = new Path();
				p.moveTo(points.get(0).x*escala,points.get(0).y*escala);
				for (int i=1;i<points.size();i++){
					p.lineTo(points.get(i).x*escala,points.get(i).y*escala);
				}
				p.close();
				canvas.drawPath(p, rectPaint);

			}
			
			////Fin cuadrado
			
			//Buscamos numero
			String numero=m.Nombre;
			// Label is placed just inside the top-left corner.
			canvas.drawText(numero, x+1, y+6, textPaint );
			
			if (m.angulo !=0){
				canvas.restore(); 
			}
		}
		// Cleared even when nothing was hit, so a missed tap is not retried on later draws.
		tocado=false;
	
		// Textos con negrita
		rectPaint.setColor(Color.BLUE);
		rectPaint.setStyle(Paint.Style.STROKE);
		
		textPaint.setColor(Color.MAGENTA);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Elementos de dibujo del mapa
		for (ElementoDibujo e:elementos){
			float x=(float)(e.x1*escala);
			float y=(float)(e.y1*escala);
			float x2=(float)(e.x2*escala);
			float y2=(float)(e.y2*escala);
			
			// Linea
			if (e.Tipo==1){
				canvas.drawLine(x,y,x2,y2, rectPaint);
			}
	
			// Texto
			if (e.Tipo==3){
				textPaint.setTextSize((float)(e.TamanyoFuente*escalaFuente));
				canvas.drawText(e.Texto, x, y +7.0f, textPaint );
			}
	
			// Rectangulo
			if (e.Tipo==2){
				canvas.drawRect(x, y,x+ x2,y+ y2, rectPaint);
			}
			
			// Ovalo
			if (e.Tipo==4){
				canvas.drawOval(new RectF(x,y,x+ x2,y+ y2), rectPaint);
			}
		}
		
		// Pairs with the save at the start of onDraw.
		canvas.restore();
	}
	
	/**
	 * Passes every event to both detectors, then only tracks which pointer drives panning. It
	 * always returns true, so the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		// Esto entiende el fling
		gestureDetector.onTouchEvent(ev);
	    final int action = ev.getAction();
	    switch (action & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_CANCEL: {
	    	activePointerId = MotionEvent.INVALID_POINTER_ID;
	    	break;
	    }
	    case MotionEvent.ACTION_POINTER_UP: {
	    	// Index of the pointer that lifted, taken from the action bits.
	    	final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	    	final int pointerId = ev.getPointerId(pointerIndex);
	    	if (pointerId == activePointerId) {
	            // This was our active pointer going up. Choose a new
	            // active pointer and adjust accordingly.
	            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	            lastTouchX = ev.getX(newPointerIndex);
	            lastTouchY = ev.getY(newPointerIndex);
	            activePointerId = ev.getPointerId(newPointerIndex);
	        }
	        break;
	    }
	    case MotionEvent.ACTION_UP:{
	    	activePointerId = MotionEvent.INVALID_POINTER_ID;
	    	break;
	    }
	    
	    }
	    return true;
	}
	
	/**
	 * Registrar un listener para el plano
	 * 
	 */
    public void setOnStandSeleccionadoListener(OnStandSelectedListener listener) {
       // Must be set before a tap can hit a stand, since onDraw calls it directly.
       this.listener = listener;
    }
     
    /**
     * Interface para el listener del plano
     *
     */
    public static interface OnStandSelectedListener {
       void onStandSelected(Modulo modulo);
    }
    
    private class PlanoScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor multiplies the running zoom, and the result is clamped to 0.2..8
			// afterwards. The focus moves to the current pinch centre.
			zoom *= detector.getScaleFactor();
			focusX=detector.getFocusX();
			focusY=detector.getFocusY();
			// Don't let the object get too small or too large.
			zoom = Math.max(minZoom, Math.min(zoom, maxZoom));
			invalidate();
			return true;
			}
    }
    
    class PlanoGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			float x = event.getX(); 
			float y = event.getY();

			// Only records the tap and requests a redraw; the hit test and the clearing of tocado
			// happen in onDraw.
			tapX=x;
			tapY=y;
			tocado=true;
			idSeleccionado=0;
			invalidate();
			
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Moves by the difference from lastTouchX/Y for the active pointer instead of using
			// distanceX/Y. Dividing by zoom turns screen pixels into pre-scale units, so 40 px at
			// zoom 2 pans 20.
			final int pointerIndex = e2.findPointerIndex(activePointerId);
	        final float x = e2.getX(pointerIndex);
	        final float y = e2.getY(pointerIndex);
	        // Only move if the ScaleGestureDetector isn't processing a gesture.
	        if (!scaleDetector.isInProgress()) {
	            final float dx = x - lastTouchX;
	            final float dy = y - lastTouchY;
	            offsetX += dx/zoom;
	            offsetY += dy/zoom;
	            invalidate();
	        }
	        // Updated even while pinching, so the first pan after a pinch does not jump.
	        lastTouchX = x;
	        lastTouchY = y;
	        return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Pulls the focus toward the tap with the same expression toMapX uses, then doubles
			// zoom; at zoom 1 the focus becomes the tap point itself. The lower clamp here is 0.1,
			// not minZoom.
			focusX=e.getX()+(focusX-e.getX())*(zoom-1)/zoom;
			focusY=e.getY()+(focusY-e.getY())*(zoom-1)/zoom;
			zoom*=2.0f;
			zoom = Math.max(0.1f, Math.min(zoom, maxZoom));
			invalidate();
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent ev) {
			final float x = ev.getX();
            final float y = ev.getY();
            lastTouchX = x;
            lastTouchY = y;
            activePointerId = ev.getPointerId(0);
			return true;
		}
		
	}
}
