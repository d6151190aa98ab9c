package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.Compat;
import com.alletia.network.CorruptFxPayload;
import com.alletia.warhead.CorruptArsenal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;

/**
 * The drill of a corrupted impact shaft: a beam boring down to the world floor that swells to the
 * shaft's width until the warhead arrives, a glowing mouth and sparks rising out of it.
 */
final class CorruptBoreFx {

    private static final List<Bore> BORES = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private CorruptBoreFx() {}

    /** The payload's radius is the shaft radius, core the drill's length in ticks. */
    static void start(CorruptFxPayload p) {
        BORES.add(new Bore(p, Compat.minY(Minecraft.getInstance().level)));
    }

    static void tick(ClientLevel level) {
        // Each bore ends when its drill time is up.
        BORES.removeIf(b -> ++b.age > b.ticks);
        for (Bore b : BORES) {
            float[] c = b.spec.rgb(b.spec.glow());
            int n = FxBudget.count(6.0);
            for (int i = 0; i < n; i++) {
                if (!FxBudget.take(40)) return;
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double r = RANDOM.nextDouble() * b.radius;
                level.addParticle(i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : Compat.dust(c[0], c[1], c[2], 2.5f),
                        b.x + Math.cos(a) * r, b.y + 0.5, b.z + Math.sin(a) * r,
                        0, 0.4 + RANDOM.nextDouble() * 0.8, 0);
            }
        }
    }

    static void clear() {
        BORES.clear();
    }

    static boolean any() {
        return !BORES.isEmpty();
    }

    /** World coordinates, with the camera already taken off by the pose. */
    static void draw(Matrix4f pose, VertexConsumer out, float partialTicks) {
        for (Bore b : BORES) {
            // k runs from 0 at the start to 1 when the warhead arrives.
            float k = Mth.clamp((b.age + partialTicks) / b.ticks, 0f, 1f);
            float[] c = b.spec.rgb(b.spec.glow());
            float[] c2 = b.spec.rgb(b.spec.secondary());
            float w = Math.max(0.5f, b.radius * k);
            double top = b.y + 400;
            CorruptDraw.column(pose, out, b.x, b.floor, top, b.z, Math.max(0.3f, w * 0.25f), 12,
                    1f, 1f, 1f, 0.9f, 0f);
            CorruptDraw.column(pose, out, b.x, b.floor, top, b.z, w, 24,
                    c[0], c[1], c[2], 0.6f, 0f);
            // The mouth: the shaft's rim, brightening as the drill goes on, over a burning disc.
            CorruptDraw.ring(pose, out, b.x, b.y + 0.3, b.z, b.radius, b.radius + 2f, 48,
                    c2[0], c2[1], c2[2], 0.3f + 0.6f * k, 0f);
            CorruptDraw.ring(pose, out, b.x, b.y + 0.4, b.z, 0, w * 1.4f, 32,
                    c[0], c[1], c[2], 0.7f, 0f);
        }
    }

    private static final class Bore {
        final double x, y, z, floor;
        final int radius, ticks;
        final CorruptArsenal.Spec spec;
        int age;

        Bore(CorruptFxPayload p, int floor) {
            this.x = p.x();
            this.y = p.y();
            this.z = p.z();
            this.floor = floor;
            this.radius = p.radius();
            // At least one tick, so k never divides by zero.
            this.ticks = Math.max(1, p.core());
            this.spec = CorruptArsenal.byIndex(p.spec());
        }
    }
}
