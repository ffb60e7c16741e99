// Stand-in for DragonMineZ's DragonWishEntity: a summoned dragon bound to its owner's name, granting one selection once.
package com.dragonminez.common.init.entities.dragon;

import com.dragonminez.common.dragonball.DragonDefinition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class DragonWishEntity extends Entity {
    private String dragonDefinitionId;
    private String ownerName = "";
    private boolean grantedWish;

    /** The definition defaults to the entity type's own id ("dragonminez:porunga" is porunga). */
    public DragonWishEntity(EntityType<? extends DragonWishEntity> type, Level level, String definitionId) {
        super(type, level);
        this.dragonDefinitionId = definitionId;
    }

    /** Summons dragonminez:<definitionId> for the owner, two blocks beside them; null for an unknown dragon. */
    public static DragonWishEntity summon(ServerPlayer owner, String definitionId) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", definitionId));
        if (type == null || !(type.m_20615_(owner.m_284548_()) instanceof DragonWishEntity dragon)) return null;
        dragon.setDragonDefinitionId(definitionId);
        dragon.setOwnerName(owner.m_7755_().getString());
        dragon.m_6034_(owner.m_20185_() + 2, owner.m_20186_(), owner.m_20189_());
        owner.m_284548_().m_7967_(dragon);
        return dragon;
    }

    public DragonDefinition getDragonDefinition() { return DragonDefinition.get(dragonDefinitionId); }
    public String getDragonDefinitionId() { return dragonDefinitionId; }
    public void setDragonDefinitionId(String id) { dragonDefinitionId = id; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String name) { ownerName = name == null ? "" : name; }
    public boolean hasGrantedWish() { return grantedWish; }
    public void setGrantedWish(boolean granted) { grantedWish = granted; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (dragonDefinitionId != null) tag.m_128359_("DragonDefinition", dragonDefinitionId);
        tag.m_128359_("Owner", ownerName);
        tag.m_128379_("GrantedWish", grantedWish);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("DragonDefinition")) dragonDefinitionId = tag.m_128461_("DragonDefinition");
        ownerName = tag.m_128461_("Owner");
        grantedWish = tag.m_128471_("GrantedWish");
    }
}
