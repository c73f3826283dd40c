package app.effects.base.lib.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Gives a ViewAnimator (ViewFlipper) a 3-D card-flip pair of in and out animations. It does not
 * switch the child: the callers do that with setDisplayedChild, which then plays the flip.
 */
public final class FlipperAnimator {

    /** Direction of the flip as seen by the user. */
    public enum AnimationType {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    private FlipperAnimator() {
    }

    /**
     * The outgoing child turns away during the first half of the duration, the incoming one turns
     * in during the second half. A null interpolator means accelerate-decelerate.
     */
    public static void animate(ViewAnimator animator, AnimationType type, long durationMs, Interpolator interpolator) {
        // LEFT_RIGHT turns the outgoing child towards +90 degrees and RIGHT_LEFT towards -90, and
        // the incoming child starts from the mirrored edge.
        float sign = (type == AnimationType.LEFT_RIGHT) ? 1f : -1f;
        Interpolator used = (interpolator != null) ? interpolator : new AccelerateDecelerateInterpolator();

        Animation out = new FlipAnimation(0f, 90f * sign);
        // Each half gets durationMs / 2 by integer division, so an odd duration loses a
        // millisecond: 501 gives 250 + 250.
        out.setDuration(durationMs / 2);
        out.setInterpolator(used);
        // Keeps the outgoing child edge-on at 90 degrees after its half, so it does not snap back
        // into view before the incoming child starts.
        out.setFillAfter(true);

        Animation in = new FlipAnimation(-90f * sign, 0f);
        in.setDuration(durationMs / 2);
        // The incoming child waits out the first half, so the two turns never overlap.
        in.setStartOffset(durationMs / 2);
        in.setInterpolator(used);

        animator.setOutAnimation(out);
        animator.setInAnimation(in);
    }

    /** Rotates a view around its vertical centre line. */
    private static class FlipAnimation extends Animation {

        private final float fromDegrees;
        private final float toDegrees;
        private float centerX;
        private float centerY;
        private Camera camera;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The pivot comes from the view's own size, so the flip turns around its middle.
            centerX = width / 2f;
            centerY = height / 2f;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
            Matrix matrix = t.getMatrix();
            // rotateY adds to the camera's state. save and restore stop the angle from building up
            // across frames, since each frame sets an absolute angle.
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            // Together with postTranslate this moves the pivot to the centre. Without both, the
            // view would turn around its top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
