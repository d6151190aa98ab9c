// Stand-in of Minecraft: the sound set of a block (compared by identity; no sounds are played here).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType WOOD = new SoundType();
    public static final SoundType GRAVEL = new SoundType();
    public static final SoundType GRASS = new SoundType();
    public static final SoundType STONE = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType WOOL = new SoundType();
    public static final SoundType SAND = new SoundType();
    public static final SoundType SNOW = new SoundType();
    public static final SoundType SOUL_SOIL = new SoundType();
    public static final SoundType SOUL_SAND = new SoundType();
    public static final SoundType BASALT = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
    public static final SoundType NETHERRACK = new SoundType();

    /**
     * Private and argument-free here, so only these constants exist, whereas Minecraft's is public
     * and takes volume, pitch and sounds.
     */
    private SoundType() {
    }
}
