// Stand-in of Minecraft: a source of int values (e.g. the experience a block drops).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public abstract int sample(RandomSource random);
}
