/*
 * Exercises two widgets on a login activity: the payment-done dialog, shown twice with different
 * payment forms and totals, and the slide layout with a horizontal and a radial slider. Listener
 * callbacks from both are written into the shared eventos list, whose order the assertions check.
 * deslizador builds, measures and lays out the slide layout, so touches sent by tocar land on real
 * positions, and the slider is set afterwards by each test.
 */
package bralavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bralavio.activities.LoginActivity;
import bralavio.slidetounlock.ISlideChangeListener;
import bralavio.slidetounlock.SlideLayout;
import bralavio.slidetounlock.renderers.ScaleRenderer;
import bralavio.slidetounlock.sliders.HorizontalSlider;
import bralavio.slidetounlock.sliders.RadialSlider;
import bralavio.util.DialogPagoRealizado;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J24 the payment-done dialog, J25 the slide-to-unlock widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and an empty
     * event list.
     */
    private final Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    private final List<String> eventos = new ArrayList<>();

    private String texto(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void pagoRealizadoMuestraFormaDePagoTotalYSusBotones() {
        DialogPagoRealizado pago = new DialogPagoRealizado(activity);
        pago.setItemClickListener(new DialogPagoRealizado.OnClickButtonListener() {
            // The recorded isShowing value shows whether the dialog is still up when the accept
            // listener runs.
            public void onAceptarClick(AlertDialog alertDialog) { eventos.add("aceptar " + alertDialog.isShowing()); }
            public void onReciboClick(AlertDialog alertDialog) { eventos.add("recibo"); }
        });
        pago.setFormaPago(DialogPagoRealizado.TARJETA);
        pago.setTotal(12.3f);
        pago.show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tarjeta de crédito", texto(dialog, R.id.lblFormaPago));
        assertEquals("$12.30", texto(dialog, R.id.lblTotal));
        dialog.findViewById(R.id.btnAceptar).performClick();
        // "aceptar false": the dialog has already been dismissed by the time the accept listener
        // runs.
        assertEquals("aceptar false", eventos.get(0));

        pago.setFormaPago(DialogPagoRealizado.EFECTIVO);
        pago.setEnviarReciboVisible(false);
        pago.setTotal(0.5f);
        pago.show();
        AlertDialog efectivo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Efectivo", texto(efectivo, R.id.lblFormaPago));
        // A total of 0.5 shows as "$.50", with no zero before the point.
        assertEquals("$.50", texto(efectivo, R.id.lblTotal));
        assertEquals(View.GONE, efectivo.findViewById(R.id.btnEnviarRecibo).getVisibility());
        // performClick runs a view's listener even when the view is GONE, so the hidden receipt
        // button still reports its click.
        efectivo.findViewById(R.id.btnEnviarRecibo).performClick();
        assertEquals("recibo", eventos.get(1));
    }

    /** A slide layout of the given size with a 100 x 100 handle at its start. */
    private SlideLayout deslizador(int ancho, int alto) {
        SlideLayout slide = new SlideLayout(activity);
        View handle = new View(activity);
        handle.setId(R.id.slide_child);
        // The handle is 100 x 100 at the layout's start, so on a 500-wide layout it can travel 400
        // px.
        slide.addView(handle, new FrameLayout.LayoutParams(100, 100));
        slide.setRenderer(new ScaleRenderer());
        slide.setChildId(R.id.slide_child);
        // With the threshold at 0.9, a slide released below that value does not complete.
        slide.setThreshold(0.9f);
        slide.addSlideChangeListener(new ISlideChangeListener() {
            public void onSlideChanged(SlideLayout layout, float value) { eventos.add(String.format("%.2f", value)); }
            public void onSlideFinished(SlideLayout layout, boolean completed) { eventos.add("fin " + completed); }
            public void onSlideStart(SlideLayout layout) { eventos.add("inicio"); }
        });
        slide.measure(View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(alto, View.MeasureSpec.EXACTLY));
        // Measuring and laying out here gives the layout and handle real bounds; without them
        // touches could not be matched to the handle.
        slide.layout(0, 0, ancho, alto);
        return slide;
    }

    private static void tocar(View view, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, and the event carries no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0));
    }

    @Test
    public void deslizadorHorizontalConUmbralYReinicio() {
        SlideLayout slide = deslizador(500, 100);
        slide.setSlider(new HorizontalSlider());
        View handle = slide.getChild();

        // A touch at x = 300 falls outside the handle at 0 to 100, so no slide starts and no event
        // is recorded.
        tocar(slide, MotionEvent.ACTION_DOWN, 300, 50);
        assertTrue(eventos.isEmpty());

        tocar(slide, MotionEvent.ACTION_DOWN, 50, 50);
        tocar(slide, MotionEvent.ACTION_MOVE, 250, 50);
        // A move from 50 to 250 moves the handle 200 px, which is 200 / 400 = 0.50 of its travel,
        // and the renderer scales it to 1.125 at that value.
        assertEquals(200, handle.getTranslationX(), 0.01);
        assertEquals(1.125f, handle.getScaleX(), 0.001);
        // At x = 390 the handle is 340 px along, 340 / 400 = 0.85, which is under the 0.9
        // threshold, so release ends the slide as not completed and the handle goes back to 0.
        tocar(slide, MotionEvent.ACTION_MOVE, 390, 50);
        tocar(slide, MotionEvent.ACTION_UP, 390, 50);
        assertEquals(List.of("inicio", "0.50", "0.85", "fin false"), eventos);
        assertEquals(0, handle.getTranslationX(), 0.01);

        eventos.clear();
        tocar(slide, MotionEvent.ACTION_DOWN, 50, 50);
        // A move to 480 would place the handle 430 px along, past its 400 px travel; it stops at
        // 400, giving 1.00 and a completed slide whose handle stays at the end.
        tocar(slide, MotionEvent.ACTION_MOVE, 480, 50);
        tocar(slide, MotionEvent.ACTION_UP, 480, 50);
        assertEquals(List.of("inicio", "1.00", "fin true"), eventos);
        assertEquals(400, handle.getTranslationX(), 0.01);
        // reset puts both the position and the scale back to rest after a completed slide.
        slide.reset();
        assertEquals(0, handle.getTranslationX(), 0.01);
        assertEquals(1f, handle.getScaleX(), 0.001);
    }

    @Test
    public void deslizadorRadialMideLaDiagonal() {
        SlideLayout slide = deslizador(500, 500);
        slide.setSlider(new RadialSlider());
        tocar(slide, MotionEvent.ACTION_DOWN, 50, 50);
        // The handle moves 240 px on each axis out of 400, giving 0.6 and 0.6; the square root of
        // 0.36 + 0.36 is about 0.849, recorded as 0.85.
        tocar(slide, MotionEvent.ACTION_MOVE, 290, 290);
        tocar(slide, MotionEvent.ACTION_UP, 290, 290);
        // 0.6 across and 0.6 down: about 0.85, under the threshold
        assertEquals(List.of("inicio", "0.85", "fin false"), eventos);
    }
}
