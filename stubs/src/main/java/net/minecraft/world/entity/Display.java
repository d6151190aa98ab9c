// Stand-in of Minecraft: display entities (a text label here); they do not move or collide.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    public void tick() {
    }

    /** A floating text label; its text is read from and saved to "text". */
    public static class TextDisplay extends Display {
        private Component text = Component.empty();

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            this.text = input.read("text", ComponentSerialization.CODEC).orElse(text);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            output.store("text", ComponentSerialization.CODEC, text);
        }
    }
}
