package com.alletia.item;

import com.alletia.Compat;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The Corrupt Codex. Used in the hand it opens its pages, one per corrupted warhead. */
public class CorruptCodexItem extends Item {

    public CorruptCodexItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The codex is only a screen, so it opens on the client and the server has nothing to do.
        if (level.isClientSide()) com.alletia.client.screen.CorruptCodexScreen.open();
        return Compat.success(level.isClientSide());
    }
}
