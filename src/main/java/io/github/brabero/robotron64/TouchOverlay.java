/*
 * Draws translucent touch controls over the game and turns multi-touch input into one packed state
 * for native code. At touch-down, each finger is claimed by the button it lands near or, failing
 * that, by the stick on its half of the screen. That pointer id stays on the Button or Stick until
 * the finger lifts. After every handled down, move or up event, the pressed buttons become a bit
 * mask and both stick values are sent together. Positions come from onSizeChanged, so the controls
 * have no place until layout; MainActivity controls visibility and calls releaseAll.
 */
package io.github.brabero.robotron64;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen touch controls laid over the game: two floating sticks and five round
 * buttons. A stick starts wherever a finger lands on its half of the screen and
 * returns to its resting place when the finger lifts.
 */
public class TouchOverlay extends View {
    /**
     * Button ids, used as bit positions in the state sent to native code: A=1, B=4, MENU=16,
     * START=64, L=512. Holding A and L sends 1 | 512 = 513.
     */
    private static final int BUTTON_A = 0;
    private static final int BUTTON_B = 2;
    private static final int BUTTON_START = 6;
    private static final int BUTTON_MENU = 4;
    private static final int BUTTON_L = 9;

    /**
     * Dead zone as a fraction of the stick radius. Anything closer to center reports
     * as neutral.
     */
    private static final float DEAD_ZONE = 0.12f;

    // Sizes are in dp so the controls keep their physical size across screens.
    private static final float STICK_MARGIN_DP = 130f;
    private static final float STICK_RADIUS_DP = 70f;
    private static final float BUTTON_RADIUS_DP = 30f;
    private static final float LABEL_SIZE_DP = 14f;

    /**
     * Marks a control that no finger holds; Android pointer ids are never negative.
     */
    private static final int NO_POINTER = -1;

    /**
     * moveStick serves the left half of the screen and aimStick the right; their values are sent
     * as the move and aim pairs.
     */
    private final Stick moveStick = new Stick();
    private final Stick aimStick = new Stick();
    /**
     * Array order is both hit-test order in pointerDown and draw order in onDraw. Each entry is
     * placed by its id, not its index.
     */
    private final Button[] buttons = {
        new Button(BUTTON_L, "L"),
        new Button(BUTTON_START, "START"),
        new Button(BUTTON_MENU, "MENU"),
        new Button(BUTTON_B, "B"),
        new Button(BUTTON_A, "A"),
    };

    private final float density;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchOverlay(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        // ARGB white at rising alpha: a faint fill, a stronger outline and near-opaque labels.
        fill.setColor(0x40ffffff);
        outline.setColor(0x80ffffff);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2f * density);
        text.setColor(0xb0ffffff);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // At density 2 the margin is 260 px, so on a 2400 x 1080 view the move stick rests at
        // (260, 820) and the aim stick at (2140, 820).
        float margin = STICK_MARGIN_DP * density;
        restStick(moveStick, margin, height - margin);
        restStick(aimStick, width - margin, height - margin);

        // L, START and MENU along the top left; A and B on the top right.
        float radius = BUTTON_RADIUS_DP * density;
        // At density 2 the radius is 60 px: the row is at y 120, L at x 180, START at 360, MENU
        // (42 px) at 498, A at width minus 180, and B below A at y 276.
        float row = 2f * radius;
        float left = 3f * radius;
        float center = 6f * radius;
        float right = width - left;
        placeButton(BUTTON_L, left, row, radius);
        placeButton(BUTTON_START, center, row, radius);
        placeButton(BUTTON_MENU, 8.3f * radius, row, 0.7f * radius);
        placeButton(BUTTON_A, right, row, radius);
        placeButton(BUTTON_B, right, row + 2.6f * radius, radius);
    }

    private void placeButton(int id, float x, float y, float radius) {
        for (Button button : buttons) {
            if (button.id == id) {
                button.x = x;
                button.y = y;
                button.radius = radius;
            }
        }
    }

    private void restStick(Stick stick, float x, float y) {
        // Centre and knob coincide and both values are zeroed, so a resting stick draws centred
        // and reports neutral.
        stick.knobX = stick.centerX = x;
        stick.knobY = stick.centerY = y;
        stick.valueX = 0f;
        stick.valueY = 0f;
    }

    @Override protected void onDraw(Canvas canvas) {
        drawStick(canvas, moveStick);
        drawStick(canvas, aimStick);

        for (Button button : buttons) {
            // A held button is drawn with the stroke paint instead of the fill, so it shows as a
            // ring.
            canvas.drawCircle(button.x, button.y, button.radius, button.pointer != NO_POINTER ? outline : fill);
            canvas.drawCircle(button.x, button.y, button.radius, outline);
            // Label size scales with the button, so the 30 dp buttons get 14 dp text and MENU gets
            // 9.8 dp.
            text.setTextSize(button.radius * LABEL_SIZE_DP / BUTTON_RADIUS_DP);
            // Adding a third of the text size to y roughly centres the label vertically.
            canvas.drawText(button.label, button.x, button.y + text.getTextSize() / 3f, text);
        }
    }

    private void drawStick(Canvas canvas, Stick stick) {
        float radius = STICK_RADIUS_DP * density;
        canvas.drawCircle(stick.centerX, stick.centerY, radius, outline);
        canvas.drawCircle(stick.knobX, stick.knobY, radius * 0.4f, fill);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The action index only matters for down and up; MOVE walks every pointer instead.
        int index = event.getActionIndex();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(event.getPointerId(index), event.getX(index), event.getY(index));
                break;

            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    // Each pointer is offered to both sticks, and only the owner moves one.
                    // Buttons are not re-tested, so a button stays pressed while its finger slides
                    // off.
                    followPointer(moveStick, event, i);
                    followPointer(aimStick, event, i);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(event.getPointerId(index));
                break;

            case MotionEvent.ACTION_CANCEL:
                // releaseAll already sends the state and redraws.
                releaseAll();
                return true;

            default:
                // Other actions change nothing and send no state.
                return true;
        }

        sendState();
        invalidate();
        return true;
    }

    private void pointerDown(int pointerId, float x, float y) {
        // Buttons take priority: a finger on a button never grabs a stick.
        for (Button button : buttons) {
            float dx = x - button.x;
            float dy = y - button.y;
            // The hit area is 1.3 times the drawn radius, so 78 px around a 60 px button. Where
            // hit areas overlap, the first button in array order wins.
            float reach = button.radius * 1.3f;
            if (dx * dx + dy * dy <= reach * reach) {
                button.pointer = pointerId;
                return;
            }
        }

        // If the stick is already held, the new finger controls nothing until it lifts.
        Stick stick = x < getWidth() / 2f ? moveStick : aimStick;
        if (stick.pointer == NO_POINTER) {
            stick.pointer = pointerId;
            // The stick recentres under the finger, so movement is measured from where it landed.
            stick.knobX = stick.centerX = x;
            stick.knobY = stick.centerY = y;
        }
    }

    private void followPointer(Stick stick, MotionEvent event, int i) {
        if (event.getPointerId(i) != stick.pointer)
            return;

        float radius = STICK_RADIUS_DP * density;
        // Offsets are in stick radii. At a 140 px radius, a finger 70 px right gives dx 0.5, and
        // one 280 px right gives length 2, which is scaled back to dx 1.
        float dx = (event.getX(i) - stick.centerX) / radius;
        float dy = (event.getY(i) - stick.centerY) / radius;
        float length = (float) Math.hypot(dx, dy);
        if (length > 1f) {
            dx /= length;
            dy /= length;
        }

        // The knob follows inside the ring, the value is clamped to the unit circle.
        stick.knobX = stick.centerX + dx * radius;
        stick.knobY = stick.centerY + dy * radius;

        // Inside the dead zone the stick reports exactly neutral.
        boolean neutral = length < DEAD_ZONE;
        // The dead zone uses the unscaled length, so 10 px at a 140 px radius (0.07) reports 0
        // while the knob still moves. Pushing up gives a negative valueY.
        stick.valueX = neutral ? 0f : dx;
        stick.valueY = neutral ? 0f : dy;
    }

    private void pointerUp(int pointerId) {
        for (Button button : buttons) {
            if (button.pointer == pointerId)
                button.pointer = NO_POINTER;
        }
        if (moveStick.pointer == pointerId)
            releaseStick(moveStick, true);
        if (aimStick.pointer == pointerId)
            releaseStick(aimStick, false);
    }

    private void releaseStick(Stick stick, boolean left) {
        float margin = STICK_MARGIN_DP * density;
        stick.pointer = NO_POINTER;
        // Returns the stick to the same resting corner that onSizeChanged gives it.
        restStick(stick, left ? margin : getWidth() - margin, getHeight() - margin);
    }

    /** Lift every finger, for example when the activity is paused. */
    void releaseAll() {
        // Sends and redraws itself because it is called from outside onTouchEvent as well.
        for (Button button : buttons)
            button.pointer = NO_POINTER;
        releaseStick(moveStick, true);
        releaseStick(aimStick, false);
        sendState();
        invalidate();
    }

    private void sendState() {
        int buttonBits = 0;
        for (Button button : buttons) {
            if (button.pointer != NO_POINTER)
                buttonBits |= 1 << button.id;
        }
        // The full state is sent every time, not just the changes.
        nativeSetState(buttonBits, moveStick.valueX, moveStick.valueY, aimStick.valueX, aimStick.valueY);
    }

    private static native void nativeSetState(int buttonBits, float moveX, float moveY, float aimX, float aimY);
    /**
     * Lets MainActivity switch native touch handling independently of this view's visibility.
     */
    static native void nativeSetEnabled(boolean enabled);

    private static final class Stick {
        float knobX;
        float knobY;
        float centerX;
        float centerY;
        /**
         * Output per axis, within [-1, 1] and zero inside the dead zone.
         */
        float valueX;
        float valueY;
        /**
         * Id of the owning finger, or NO_POINTER when the stick is at rest.
         */
        int pointer = NO_POINTER;
    }

    private static final class Button {
        final int id;
        final String label;
        float x;
        float y;
        float radius;
        /**
         * Any value other than NO_POINTER means pressed; sendState turns it into the button's bit.
         */
        int pointer = NO_POINTER;

        Button(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
