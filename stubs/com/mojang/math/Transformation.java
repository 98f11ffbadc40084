// Stand-in for Mojang's libraries's com.mojang.math.Transformation: only the members MMDLib calls, written from its callers.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** An affine transform held as a JOML matrix. */
public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(new Matrix4f());
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public static Transformation identity() {
        return IDENTITY;
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }

    public boolean isIdentity() {
        return (matrix.properties() & Matrix4f.PROPERTY_IDENTITY) != 0 || matrix.equals(new Matrix4f());
    }

    /** This transform applied after the other one. */
    public Transformation compose(Transformation other) {
        return new Transformation(new Matrix4f(matrix).mul(other.matrix));
    }

    /** This transform taken about the origin instead of (0, 0, 0). */
    public Transformation applyOrigin(Vector3f origin) {
        return new Transformation(new Matrix4f().translation(origin).mul(matrix)
                .translate(-origin.x(), -origin.y(), -origin.z()));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Transformation transformation && matrix.equals(transformation.matrix);
    }

    @Override
    public int hashCode() {
        return matrix.hashCode();
    }
}
