// Stand-in for DMZ Sparking's DragonWishes: how many wishes a summoned DragonMineZ dragon grants (its definition's count).
package com.yami.dmzsparking.dragonballs;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

public final class DragonWishes {
    private DragonWishes() {}

    public static int countOf(DragonWishEntity dragon) {
        DragonDefinition definition = dragon.getDragonDefinition();
        return definition == null ? 0 : Math.max(1, definition.getWishCount());
    }
}
