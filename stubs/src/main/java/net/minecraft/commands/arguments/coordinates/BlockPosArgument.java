// Stand-in of Minecraft: the x y z block position argument (whole numbers, ~ relative to the source).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Parses x y z block coordinates; getLoadedBlockPos adds loaded-chunk and world-bounds checks.
 */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED = new SimpleCommandExceptionType(
            new LiteralMessage("That position is not loaded"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD = new SimpleCommandExceptionType(
            new LiteralMessage("That position is out of this world!"));
    private static final int WORLD_BORDER = 30_000_000;

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, wherever it is. */
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** The position; an error when its chunk is not loaded or it lies outside the world's height or border. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        BlockPos pos = getBlockPos(context, name);
        if (!level.hasChunkAt(pos)) {
            throw ERROR_NOT_LOADED.create();
        }
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()
                || Math.abs(pos.getX()) >= WORLD_BORDER || Math.abs(pos.getZ()) >= WORLD_BORDER) {
            throw ERROR_OUT_OF_WORLD.create();
        }
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Local ^ coordinates fail here, while Minecraft's argument parses them.
        return WorldCoordinates.parseInt(reader);
    }

    @Override
    public String toString() {
        return "block_pos";
    }
}
