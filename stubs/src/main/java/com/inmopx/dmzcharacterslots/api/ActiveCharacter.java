// Stand-in for DMZCharacterSlots' active-character record: which character of which player is being played.
package com.inmopx.dmzcharacterslots.api;

import java.util.UUID;

public final class ActiveCharacter {
    public final UUID playerId;
    public final UUID characterId;

    public ActiveCharacter(UUID playerId, UUID characterId) {
        this.playerId = playerId;
        this.characterId = characterId;
    }
}
