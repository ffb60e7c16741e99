// Stand-in for Minecraft's Entity (SRG names): id, UUID, position, level, ForgeData, capabilities, NBT save/load.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import standin.host.Capabilities;

/**
 * Only the id, UUID, position, level, removal flag, tick count and ForgeData are kept here;
 * Minecraft's entity also tracks motion, rotation, fire, air and more, and none of these is saved
 * or loaded here. Ticking only counts up f_19797_. The box from m_20191_ is always 0.6 wide and
 * 1.8 tall, whatever the type. m_7755_ gives the registry id as literal text, not a custom name or
 * a translated type name.
 */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    public int f_19797_;
    private double x, y, z;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return f_19820_; }
    public void m_20084_(UUID uuid) { f_19820_ = uuid; }
    public Level m_9236_() { return level; }
    public void m_284535_(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public ChunkPos m_146902_() { return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); }
    public AABB m_20191_() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public Component m_7755_() {
        return Component.m_237113_(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(type)));
    }

    /** sendSystemMessage: entities other than players ignore messages. */
    public void m_213846_(Component message) {}

    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }

    /** discard */
    public void m_146870_() {
        removed = true;
        if (level != null) level.standin$removed(this);
    }

    /** tick */
    public void m_8119_() { f_19797_++; }

    /** Forge: the entity's ForgeData compound. */
    public CompoundTag getPersistentData() { return persistentData; }

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        tag.m_128362_("UUID", f_19820_);
        m_7380_(tag);
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = Capabilities.save(this);
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        return tag;
    }

    /** save: with the type id; false for entities that are not stored with their chunk. */
    public boolean m_20223_(CompoundTag tag) {
        if (removed || ForgeRegistries.ENTITY_TYPES.getKey(type) == null) return false;
        tag.m_128359_("id", ForgeRegistries.ENTITY_TYPES.getKey(type).toString());
        m_20240_(tag);
        return true;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_6034_(((DoubleTag) pos.get(0)).m_7061_(), ((DoubleTag) pos.get(1)).m_7061_(), ((DoubleTag) pos.get(2)).m_7061_());
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128441_("ForgeCaps")) Capabilities.load(this, tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {}

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + f_19820_ + "]";
    }
}
