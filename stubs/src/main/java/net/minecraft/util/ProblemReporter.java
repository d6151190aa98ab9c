// Stand-in of Minecraft: collects problems met while reading or writing data.
package net.minecraft.util;

public interface ProblemReporter {
    /** A reporter that drops every problem. */
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
