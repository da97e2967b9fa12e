/*
 * Computes points on a cubic Bezier curve for a ValueAnimator: the animator passes the fraction t
 * and the start and end points, and the two control points fixed at construction bend the path
 * between them.
 */
package media.itsme.common.animation.clicklike;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator<PointF> {
    private PointF controlPoint1;
    private PointF controlPoint2;

    public BezierEvaluator(PointF controlPoint1, PointF controlPoint2) {
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
    }

    public PointF evaluate(float t, PointF startValue, PointF endValue) {

        // At t = 0 only the start term is left and at t = 1 only the end term, so the path begins
        // and ends exactly on those points.
        float timeLeft = 1.0f - t;
        PointF point = new PointF();

        point.x = timeLeft * timeLeft * timeLeft * (startValue.x)
                + 3 * timeLeft * timeLeft * t * (controlPoint1.x)
                + 3 * timeLeft * t * t * (controlPoint2.x)
                + t * t * t * (endValue.x);

        point.y = timeLeft * timeLeft * timeLeft * (startValue.y)
                + 3 * timeLeft * timeLeft * t * (controlPoint1.y)
                + 3 * timeLeft * t * t * (controlPoint2.y)
                + t * t * t * (endValue.y);

        return point;
    }
}
