package com.alletia.client.vehicle;

import net.minecraft.world.phys.Vec3;

/**
 * One continuous track loop: a bottom run, a half-circle around the front drum, a
 * straight return run to the top of the back drum and a half-circle around the back
 * drum. Points on it are addressed by their distance along the perimeter.
 */
public final class TrackLoop {

    private final double backZ, backY, backR;
    private final double frontZ, frontY, frontR;
    private final double bottom;
    /** The four perimeter runs: bottom, front arc, top, back arc. */
    private final double[] lengths = new double[4];
    private final double total;

    public TrackLoop(double backZ, double backY, double frontZ, double frontY, double bottom) {
        this.backZ = backZ;
        this.backY = backY;
        this.frontZ = frontZ;
        this.frontY = frontY;
        this.bottom = bottom;
        // Each drum touches the bottom run, so its radius is its centre height above it. This
        // requires both Y values to be above bottom.
        this.backR = backY - bottom;
        this.frontR = frontY - bottom;
        this.lengths[0] = frontZ - backZ;
        this.lengths[1] = Math.PI * frontR;
        // For example, backZ 0 and frontZ 3 with both radii 0.5 give runs of 3, 1.571, 3 and
        // 1.571, for a total of about 9.14.
        this.lengths[2] = Math.hypot(frontZ - backZ, (frontY + frontR) - (backY + backR));
        this.lengths[3] = Math.PI * backR;
        double sum = 0.0;
        for (double length : this.lengths) sum += length;
        this.total = sum;
    }

    public double length() {
        return this.total;
    }

    /** The point and (normalised) forward direction at perimeter distance {@code s}. */
    public Vec3[] at(double s) {
        // Java's % keeps the sign, so this wraps negative or oversized distances into [0, total).
        s = ((s % total) + total) % total;
        if (s < lengths[0]) {
            return new Vec3[] {new Vec3(0, bottom, backZ + s), new Vec3(0, 0, 1)};
        }
        s -= lengths[0];
        if (s < lengths[1]) {
            // The angle sweeps from -π/2 (the drum's bottom) to π/2 (its top). (cos a, -sin a) is
            // the unit tangent in Y and Z.
            double a = -Math.PI / 2.0 + s / frontR;
            return new Vec3[] {new Vec3(0, frontY + Math.sin(a) * frontR, frontZ + Math.cos(a) * frontR),
                new Vec3(0, Math.cos(a), -Math.sin(a))};
        }
        s -= lengths[1];
        if (s < lengths[2]) {
            double t = s / lengths[2];
            Vec3 from = new Vec3(0, frontY + frontR, frontZ);
            Vec3 to = new Vec3(0, backY + backR, backZ);
            return new Vec3[] {from.add(to.subtract(from).scale(t)), to.subtract(from).normalize()};
        }
        s -= lengths[2];
        // The angle runs from the back drum's top at π/2 down to its bottom at 3π/2, passing
        // behind backZ.
        double a = Math.PI / 2.0 + s / backR;
        return new Vec3[] {new Vec3(0, backY + Math.sin(a) * backR, backZ + Math.cos(a) * backR),
            new Vec3(0, Math.cos(a), -Math.sin(a))};
    }

    /** Draws evenly spaced links around the whole loop at lateral offset {@code side},
     *  shifted along the perimeter by {@code advance}. */
    public void draw(VehicleMesh mesh, double side, double width, double advance, int tile) {
        double pitch = 0.30;
        // A 9.14 loop gets 30 links with the step stretched to about 0.305, so the loop closes
        // evenly. A loop shorter than one pitch draws nothing.
        int links = (int) Math.floor(this.total / pitch);
        double step = this.total / links;
        for (int i = 0; i < links; i++) {
            Vec3[] sample = at(i * step + advance);
            Vec3 tangent = sample[1];
            // The tangent is rotated a quarter turn in Y and Z so it points out of the loop,
            // downward on the bottom run.
            Vec3 radial = new Vec3(0, -tangent.z, tangent.y);
            Vec3 centre = sample[0].add(side, 0, 0).add(radial.scale(0.05));
            mesh.obox(centre, tangent.scale(step * 0.46), radial.scale(0.055), new Vec3(width / 2.0, 0, 0), tile);
        }
    }
}
