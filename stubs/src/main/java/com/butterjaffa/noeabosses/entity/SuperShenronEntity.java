// Stand-in for Noea Bosses' SuperShenronEntity (noeabosses:super_shenron): the dragon a player summoned with a
// super_shenron_summon token. Saves Owner, ReservedToken (the token's NoeaWishToken), Granted and DepartureTick
// (overworld game time when it began leaving, -1 while it stays).
package com.butterjaffa.noeabosses.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SuperShenronEntity extends Entity {
    private UUID owner;
    private String reservedToken = "";
    private boolean granted;
    private int departureTick = -1;

    public SuperShenronEntity(EntityType<?> type, Level level) { super(type, level); }

    public void configureOwner(UUID owner) { this.owner = owner; }

    public boolean isOwner(UUID player) { return player != null && player.equals(owner); }

    public boolean hasGrantedWish() { return granted; }

    public boolean isDeparting() { return departureTick >= 0; }

    public int departureTick() { return departureTick; }

    public void reserveToken(String token) { this.reservedToken = token; }

    public String reservedToken() { return reservedToken; }

    /** Marks the wish granted; the dragon starts leaving. */
    public void grantWish() {
        granted = true;
        departureTick = (int) m_9236_().m_46467_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("ReservedToken", reservedToken);
        tag.m_128379_("Granted", granted);
        tag.m_128405_("DepartureTick", departureTick);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        reservedToken = tag.m_128461_("ReservedToken");
        granted = tag.m_128471_("Granted");
        departureTick = tag.m_128441_("DepartureTick") ? tag.m_128451_("DepartureTick") : -1;
    }
}
