// Stand-in for Minecraft's Player (SRG names): profile, inventory, XP rules, score, player tick events.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public AbstractContainerMenu f_36096_ = new AbstractContainerMenu();
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress */
    public float f_36080_;
    private int score;

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        m_21051_(Attributes.f_22279_).m_22100_(0.1D);
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }

    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    @Override public ItemStack m_21206_() { return inventory.m_8020_(40); }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {}

    /** drop: the stand-in world keeps no item entities; the stack is consumed. */
    public void m_36176_(ItemStack stack, boolean traceItem) {
        org.slf4j.LoggerFactory.getLogger("Player").info("{} dropped {}", gameProfile.getName(), stack.m_41777_());
        stack.m_41764_(0);
    }

    public void m_36397_(int score) { this.score = score; }
    public void m_36401_(int amount) { score += amount; }

    /** getXpNeededForNextLevel */
    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /** giveExperiencePoints: posts XpChange, raises score, total and progress, rolling levels over. */
    public void m_6756_(int amount) {
        PlayerXpEvent.XpChange event = new PlayerXpEvent.XpChange(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        m_36401_(amount);
        f_36080_ += (float) amount / m_36323_();
        f_36079_ = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) f_36079_ + amount));
        while (f_36080_ < 0F) {
            float points = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1F + points / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0F;
            }
        }
        while (f_36080_ >= 1F) {
            f_36080_ = (f_36080_ - 1F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    /** giveExperienceLevels: posts LevelChange; below level 0 everything resets to 0. */
    public void m_6749_(int levels) {
        PlayerXpEvent.LevelChange event = new PlayerXpEvent.LevelChange(this, levels);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        // This stub plays no sound on a gain, unlike Minecraft, which plays the level-up sound
        // when a gain lands on a multiple of five levels and none has played in the last hundred
        // ticks.
        f_36078_ += event.getLevels();
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0F;
            f_36079_ = 0;
        }
    }

    /** tick: PlayerTickEvent START, the living tick, PlayerTickEvent END. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        // Only the living tick runs between the two events here, whereas Minecraft's player tick
        // also ticks food, item cooldowns and the open container's validity.
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only inventory, selected slot, experience and score are written, while Minecraft also
        // saves abilities, food, the ender chest and more.
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128405_("Score", score);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36080_ = tag.m_128457_("XpP");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        score = tag.m_128451_("Score");
    }
}
