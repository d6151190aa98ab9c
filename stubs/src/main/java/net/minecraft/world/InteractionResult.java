// Stand-in of Minecraft: the outcome of an interaction (use, useOn, interact).
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult SUCCESS = new Success("success", true);
    InteractionResult SUCCESS_SERVER = new Success("success_server", true);
    InteractionResult CONSUME = new Success("consume", true);
    InteractionResult FAIL = new Fail();
    InteractionResult PASS = new Pass();
    /** A block used with an item passes: its bare-hand use runs next. */
    InteractionResult TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    /** Whether the interaction did something (stops further handling). */
    default boolean consumesAction() {
        return false;
    }

    record Success(String name, boolean swings) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
