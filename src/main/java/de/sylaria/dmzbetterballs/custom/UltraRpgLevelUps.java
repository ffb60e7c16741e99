/*
 * Checks and replays RPG level-up events for wish deliveries. knownListeners posts a sample
 * through a dispatch callback that never invokes listeners, so a level-up counts as supported only
 * when every real listener is one of two named handlers. publish then fires one real event per
 * gained level and refreshes the player's speed and sync state. When the network is ready and the
 * player's f_8906_ is set, it also sends a packet, a chat message and a sound.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.fxsounds.FxSounds;
import com.dmzultra.rpg.RpgEvent;
import com.dmzultra.rpg.RpgNet;

import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgLevelAccess;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.ASMEventHandler;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.PacketDistributor;

final class UltraRpgLevelUps {
	private static final Set<String> HANDLERS = Set.of(
			"ASM: class com.dmzultra.rpg.unlock.UnlockService levelUp(Lcom/dmzultra/rpg/RpgEvent$LevelUp;)V",
			"ASM: class com.dmzultra.race.yardrat.spirit.SpiritRoutes onLevelUp(Lcom/dmzultra/rpg/RpgEvent$LevelUp;)V");

	// Inspects the listeners without invoking them.
	static boolean knownListeners(IEventBus bus, RpgEvent.LevelUp sample) {
		boolean[] supported = {true};
		bus.post(sample, (listener, event) -> {
			// Priority markers are skipped; any other listener that is not an ASM handler with an
			// exactly known description clears the flag.
			if (!(listener instanceof EventPriority) && (listener.getClass() != ASMEventHandler.class || !HANDLERS.contains(listener.toString()))) supported[0] = false;
		});
		return supported[0];
	}

	static boolean supported(ServerPlayer p, int level) {
		// The award in the sample is 0 because listeners are only inspected, never run.
		return knownListeners(MinecraftForge.EVENT_BUS, new RpgEvent.LevelUp(p, level, 0));
	}

	static void publish(ServerPlayer player, CompoundTag fields, CompoundTag record) {
		int from = fields.m_128451_("FromLevel");
		int to = fields.m_128451_("lvl");
		int award = fields.m_128451_("AwardPoints");
		int[] perLevel = fields.m_128465_("LevelPoints");
		// Example: FromLevel 3, lvl 5 and LevelPoints of 2 and 3 post level 4 with 2 points and
		// level 5 with 3.
		if (to - from != perLevel.length) throw new IllegalStateException("RPG level event count differs");
		for (int i = 0; i < perLevel.length; i++) MinecraftForge.EVENT_BUS.post(new RpgEvent.LevelUp(player, from + i + 1, perLevel[i]));
		RpgLevelAccess.bdb$refreshSpeed(player, record);
		RpgLevelAccess.bdb$syncDmz(player);
		if (RpgNet.ready() && player.f_8906_ != null) {
			RpgNet.NET.send(PacketDistributor.PLAYER.with(() -> player), new RpgNet.LevelUp(true, from, to, award));
			player.m_213846_(Component.m_237110_("message.dmzultra.rpg.level_up", to, award).m_130940_(ChatFormatting.GOLD));
			FxSounds.to(player, "fx.ui.level_up", 0.9F, 1F);
		}
	}

	private UltraRpgLevelUps() {
	}
}
