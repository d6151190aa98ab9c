package com.alletia.compat;

import net.minecraft.world.InteractionResult;

/**
 * The result of using an item on a block, in the older split form that keeps the block item logic
 * apart from the bare-hand use. {@link #result()} gives the InteractionResult the game takes.
 */
public enum ItemInteractionResult {
    SUCCESS(InteractionResult.SUCCESS),
    CONSUME(InteractionResult.SUCCESS_SERVER),
    /** The block's useWithoutItem runs next. */
    PASS_TO_DEFAULT_BLOCK_INTERACTION(InteractionResult.TRY_WITH_EMPTY_HAND),
    /** The block does nothing, and the item's own use runs next. */
    SKIP_DEFAULT_BLOCK_INTERACTION(InteractionResult.PASS);

    private final InteractionResult result;

    ItemInteractionResult(InteractionResult result) {
        this.result = result;
    }

    /** SUCCESS on the client side, CONSUME on the server side, as {@link com.alletia.Compat#success}. */
    public static ItemInteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    public InteractionResult result() {
        return result;
    }
}
