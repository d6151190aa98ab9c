/*
 * Registers two chunk ticket types and places one around a chunk position, so that the chunks in a
 * radius stay loaded.
 */
package com.alletia.registry;

import com.alletia.platform.Platform;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** Chunk tickets that keep chunks loaded around missiles and blasts. */
public final class ModTickets {
    private ModTickets() {}

    private static final RegEntry<TicketType> MISSILE = Platform.register(Registries.TICKET_TYPE, "missile", () -> new TicketType(60, 6));
    private static final RegEntry<TicketType> BLAST = Platform.register(Registries.TICKET_TYPE, "blast", () -> new TicketType(400, 6));

    /**
     * A true blast picks the BLAST ticket, false picks MISSILE; get() needs registration to have
     * completed.
     */
    public static void add(ServerLevel level, boolean blast, ChunkPos pos, int radius)
    {
        level.getChunkSource().addTicketWithRadius((blast ? BLAST : MISSILE).get(), pos, radius);
    }

    /**
     * Empty on purpose: calling it loads the class, which runs both static registrations.
     */
    public static void init() {}
}
