// Stand-in of Minecraft: a double-precision vector / point.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The centre of the block at v. */
    public static Vec3 atCenterOf(Vec3i v) {
        return new Vec3(v.getX() + 0.5, v.getY() + 0.5, v.getZ() + 0.5);
    }

    /** The centre of the bottom face of the block at v. */
    public static Vec3 atBottomCenterOf(Vec3i v) {
        return new Vec3(v.getX() + 0.5, v.getY(), v.getZ() + 0.5);
    }

    public static Vec3 atLowerCornerOf(Vec3i v) {
        return new Vec3(v.getX(), v.getY(), v.getZ());
    }

    /** The unit look vector for a pitch (xRot) and yaw (yRot) in degrees. */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // This stub uses Math.sin and Math.cos in double precision, while Minecraft uses the float
        // lookup tables of Mth, so its results can differ slightly.
        double yaw = -yRot * (Math.PI / 180.0) - Math.PI;
        double pitch = -xRot * (Math.PI / 180.0);
        double cosPitch = -Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 add(Vec3 v) {
        return add(v.x, v.y, v.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 subtract(Vec3 v) {
        return subtract(v.x, v.y, v.z);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    public Vec3 scale(double factor) {
        return multiply(factor, factor, factor);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    /** The unit vector, or ZERO for a vector shorter than 1e-5. */
    public Vec3 normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-5 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public double dot(Vec3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vec3 cross(Vec3 v) {
        return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double horizontalDistance() {
        return Math.sqrt(x * x + z * z);
    }

    public double distanceTo(Vec3 v) {
        return Math.sqrt(distanceToSqr(v));
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Rotated about the Y axis by the angle (radians). */
    public Vec3 yRot(float angle) {
        float c = Mth.cos(angle);
        float s = Mth.sin(angle);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    /** The point a fraction of the way to v. */
    public Vec3 lerp(Vec3 v, double delta) {
        return new Vec3(Mth.lerp(delta, x, v.x), Mth.lerp(delta, y, v.y), Mth.lerp(delta, z, v.z));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0);
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        int r = (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(y);
        r = 31 * r + (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(z);
        return 31 * r + (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
