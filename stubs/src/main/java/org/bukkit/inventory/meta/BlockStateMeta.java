// Stand-in for the Bukkit API: the meta of an item that carries a block's state, such as a spawner.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    /** A copy; changes count only after setBlockState. */
    BlockState getBlockState();

    void setBlockState(BlockState state);
}
