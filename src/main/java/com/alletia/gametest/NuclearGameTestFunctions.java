/*
 * Turns each @GameTest method in a fixed list of holder classes into a TestFunction, and stores
 * each @BeforeBatch or @AfterBatch method as a per-batch ServerLevel callback in the registry's
 * before and after tables. Test bodies and hooks are called reflectively as static methods, so
 * each must be static and take a GameTestHelper or a ServerLevel respectively. Hooks are
 * registered as a side effect of all(), so calling it again only re-puts the same keys.
 */
package com.alletia.gametest;

import com.alletia.mixin.GameTestRegistryAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.StructureUtils;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;

/**
 * Collects the mod's {@code @GameTest} methods into {@link TestFunction}s
 * and registers their {@code @BeforeBatch} and {@code @AfterBatch} hooks.
 */
public final class NuclearGameTestFunctions {

    /** Classes whose annotated methods are collected. */
    private static final List<Class<?>> HOLDERS = List.of(
            NuclearGameTests.class,
            NuclearExpansionTests.class,
            NuclearOverhaulTests.class,
            LauncherTests.class,
            VehicleTests.class,
            WeaponTests.class,
            ExhibitionTests.class,
            HeavyLaunchTests.class
    );

    /** Prefix for every batch name; empty, so batches keep their annotated names. */
    private static final String BATCH_PREFIX = "";

    private NuclearGameTestFunctions() {}

    /** Builds a {@link TestFunction} for every {@code @GameTest} in the holders. */
    public static List<TestFunction> all() {
        List<TestFunction> functions = new ArrayList<>();

        for (Class<?> holder : HOLDERS) {
            // One method may carry a hook annotation and @GameTest together; each annotation is
            // checked independently, so neither excludes the other.
            for (Method method : holder.getDeclaredMethods()) {
                BeforeBatch before = method.getAnnotation(BeforeBatch.class);
                if (before != null) {
                    batchHook(GameTestRegistryAccessor.alletia$before(), before.batch(), method);
                }
                AfterBatch after = method.getAnnotation(AfterBatch.class);
                if (after != null) {
                    batchHook(GameTestRegistryAccessor.alletia$after(), after.batch(), method);
                }

                GameTest test = method.getAnnotation(GameTest.class);
                if (test == null) continue;

                // Templates without a namespace belong to the mod.
                // An empty template defaults to the test's own class.method name.
                String template = test.template().isEmpty()
                        ? "alletia:" + holder.getSimpleName().toLowerCase() + "."
                                + method.getName().toLowerCase()
                        : test.template().contains(":")
                        ? test.template()
                        : "alletia:" + test.template();

                // The test name is the lowercased holder and method names joined by a dot, e.g.
                // "launchertests.launcherlaysitsdeckandgoesasone", which is also what an empty
                // template resolves to under "alletia:"; a template "range" becomes
                // "alletia:range", while "x:y" is kept unchanged.
                functions.add(new TestFunction(
                        BATCH_PREFIX + test.batch(),
                        holder.getSimpleName().toLowerCase() + "."
                                + method.getName().toLowerCase(),
                        template,
                        StructureUtils.getRotationForRotationSteps(test.rotationSteps()),
                        test.timeoutTicks(),
                        test.setupTicks(),
                        test.required(),
                        test.manualOnly(),
                        test.requiredSuccesses(),
                        test.attempts(),
                        test.skyAccess(),
                        helper -> invoke(method, helper)
                ));
            }
        }

        return functions;
    }

    private static void batchHook(Map<String, Consumer<ServerLevel>> table, String batch, Method method) {
        String key = BATCH_PREFIX + batch;
        // Map.put replaces any earlier hook under the same batch key, so if two methods name one
        // batch only the one seen last in getDeclaredMethods order is kept.
        table.put(key, (Consumer<ServerLevel>) level -> {
            try {
                method.setAccessible(true);
                method.invoke(null, level);
            } catch (ReflectiveOperationException e) {
                // Consumer.accept cannot throw checked exceptions, so reflective failures,
                // including one thrown inside the hook, are wrapped unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.setAccessible(true);
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            // Rethrow the test's own failure rather than the reflection wrapper.
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            // A checked exception from the test is wrapped once, without the reflection layer
            // around it.
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
