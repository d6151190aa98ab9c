package com.alletia.fabric.client.mixin;

import com.alletia.client.ClientHooks;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Camera: the hooks adjust the view angles once the camera is set up, and the detached distance. */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow public abstract float getYRot();
    @Shadow public abstract float getXRot();
    @Shadow public abstract float getRoll();
    @Shadow protected abstract void setRotation(float yRot, float xRot, float roll);

    /** Runs after vanilla has placed and turned the camera; the hooks' angles replace the camera's. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void alletia$angles(Entity entity, float partialTick, CallbackInfo ci) {
        ClientHooks.Angles angles = new ClientHooks.Angles(partialTick, getYRot(), getXRot(), getRoll());
        ClientHooks.cameraAngles(angles);
        setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
    }

    /** The third-person distance the camera backs off by, before vanilla shortens it for blocks in the way. */
    @ModifyVariable(method = "getMaxZoom", at = @At("HEAD"), argsOnly = true)
    private float alletia$distance(float distance) {
        return ClientHooks.cameraDistance(distance);
    }
}
