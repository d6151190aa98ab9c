package com.alletia.client;

import java.util.function.Predicate;

import net.minecraft.client.gui.components.EditBox;

/** client-side text editing helpers. */
public final class EditBoxes {
    private EditBoxes() {}

    /**
     * allow only edits the predicate accepts; a rejected edit restores the last accepted value.
     * the box's initial value counts as accepted.
     */
    public static void filter(EditBox box, Predicate<String> accepts) {
        // a one-element array because a lambda can only capture effectively final locals; it holds
        // the last accepted text, starting with the box's current value.
        String[] last = {box.getValue()};
        box.setResponder(text -> {
            if (accepts.test(text)) {
                last[0] = text;
            } else {
                box.setValue(last[0]);
            }
        });
    }
}
