// Stand-in of Minecraft: a source of int values (e.g. the experience a block drops).
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
}
