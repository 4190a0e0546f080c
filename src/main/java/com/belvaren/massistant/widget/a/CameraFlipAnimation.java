/*
 * Rotates a view in 3D during an Android view animation, sweeping from one angle to another about
 * the X axis, the Y axis or, for any other axis value, the Z axis. The framework runs initialize
 * before applyTransformation, so the Camera and the pixel pivot exist by the time each frame is
 * drawn. On each frame the Camera's rotation becomes that frame's matrix, shifted so the view
 * turns around the pivot.
 */
package com.belvaren.massistant.widget.a;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Custom animation class to flip an object using {@link android.graphics.Camera Camera}.
 */
public final class CameraFlipAnimation extends Animation {
    /**
     * Rotation around the X axis.
     */
    public static final int AXIS_X = 0;

    /**
     * Rotation around the Y axis.
     */
    private static final int AXIS_Y = 1;

    private final float fromDegrees;
    private final float toDegrees;
    private final int pivotXType;
    private final float pivotXFraction;
    private final int pivotYType;
    private final float pivotYFraction;

    private float pivotX, pivotY;
    private Camera camera;
    private int axis = AXIS_X;

    public CameraFlipAnimation(final int axis,
                               final float fromDegrees, final float toDegrees,
                               final int pivotXType, final float pivotXFraction,
                               final int pivotYType, final float pivotYFraction) {
        this.axis = axis;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotXType = pivotXType;
        this.pivotXFraction = pivotXFraction;
        this.pivotYType = pivotYType;
        this.pivotYFraction = pivotYFraction;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
        // Pivot types and fractions follow Animation.resolveSize, so a RELATIVE_TO_SELF fraction
        // of 0.5 on a view 200 pixels wide gives a pivotX of 100.
        pivotX = resolveSize(pivotXType, pivotXFraction, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYFraction, height, parentHeight);
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final Matrix matrix = t.getMatrix();
        camera.save();
        // The angle is a linear blend of the two ends: from 0 to 90 at interpolatedTime 0.5 gives
        // 45 degrees.
        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        switch (axis) {
            case AXIS_X:
                camera.rotateX(degrees);
                break;
            case AXIS_Y:
                camera.rotateY(degrees);
                break;
            default:
                camera.rotateZ(degrees);
        }
        camera.getMatrix(matrix);
        // The Camera is reused across frames, so restoring it here stops one frame's rotation from
        // adding onto the next.
        camera.restore();
        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // around the pivot rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
