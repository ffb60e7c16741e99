/*
 * Links a client wish screen to a server handshake before a wish may be granted. It remembers the
 * dragon the local player last interacted with and the last Begin packet for the current level. On
 * each tick, a current screen that implements View and whose dragon matches Begin's summon gets
 * one Open request with a fresh id. A Ready reply is accepted only for that id while the same
 * screen is shown. send() then routes grant packets through Confirm or directly. Otherwise it
 * refuses them. All state is static and is reset when the screen or the level changes.
 */
package de.sylaria.dmzbetterballs.client;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.NetworkHandler;

import de.sylaria.dmzbetterballs.compat.noea.WishNetwork;
import de.sylaria.dmzbetterballs.custom.MenuProtocol;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzbetterdragonballs", value = Dist.CLIENT)
public final class WishConfirmationScreen {
    private static Screen screen;
    private static UUID request;
    private static MenuProtocol.Ready response;
    private static MenuProtocol.Begin opening;
    private static ClientLevel originLevel;
    private static DragonWishEntity interactedDragon;
    /**
     * Level game time of the last interaction. legacyDragon and tick compare against it to keep a
     * 20-tick window.
     */
    private static long interactionTick;

    @SubscribeEvent
    public static void interact(final PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() == Minecraft.m_91087_().f_91074_ && event.getTarget() instanceof DragonWishEntity dragon) {
            interactedDragon = dragon;
            interactionTick = dragon.m_9236_().m_46467_();
        }
    }

    /**
     * Prefers a dragon interacted with in the same level within the last 20 ticks, and hands it
     * out only once. Otherwise it falls back to a dragon under the crosshair, or null.
     */
    public static DragonWishEntity legacyDragon() {
        final var client = Minecraft.m_91087_();
        if (interactedDragon != null && interactedDragon.m_9236_() == client.f_91073_ && client.f_91073_.m_46467_() - interactionTick <= 20) {
            final DragonWishEntity result = interactedDragon;
            interactedDragon = null;
            return result;
        }
        return client.f_91077_ instanceof EntityHitResult hit && hit.m_82443_() instanceof DragonWishEntity dragon ? dragon : null;
    }

    public static void begin(final MenuProtocol.Begin packet) {
        originLevel = Minecraft.m_91087_().f_91073_;
        opening = packet;
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the checks happen once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        final var client = Minecraft.m_91087_();
        if (interactedDragon != null && (interactedDragon.m_9236_() != client.f_91073_ || client.f_91073_.m_46467_() - interactionTick > 20)) interactedDragon = null;
        // A Begin received in another level, or before a disconnect, is discarded.
        if (originLevel != client.f_91073_) {
            opening = null;
            originLevel = null;
        }
        // Any screen change, or leaving the level, drops the request and the response. A Ready
        // meant for an earlier screen then cannot authorize grants on a new one.
        if (screen != client.f_91080_ || client.f_91073_ == null) {
            screen = client.f_91073_ == null ? null : client.f_91080_;
            request = null;
            response = null;
        }
        // A non-null request means Open was already sent for this screen, so Open goes out at most
        // once per screen.
        if (!(screen instanceof View view) || request != null) return;
        final DragonWishEntity dragon = view.betterballs$dragon();
        final String rows = view.betterballs$rows();
        if (dragon == null || rows == null) return;
        // Open is sent only when the dragon's UUID equals Begin's summon. The Begin is consumed
        // afterwards and cannot be reused by a later screen.
        if (opening != null && dragon.m_20148_().equals(opening.summon())) {
            request = UUID.randomUUID();
            WishNetwork.CHANNEL.sendToServer(new MenuProtocol.Open(request, dragon.m_20148_(), opening.generation(), rows, view.betterballs$count()));
            opening = null;
        }
    }

    public static void ready(final MenuProtocol.Ready packet) {
        // The reply must echo this screen's request id, and the screen must still be the current
        // one.
        if (packet.screen().equals(request) && screen == Minecraft.m_91087_().f_91080_) response = packet;
    }

    public static void send(final Object origin, final Object packet) {
        if (packet instanceof GrantWishC2S wish) {
            // The packet's origin must be the very screen that sent Open and must still be
            // current, with a Ready received. Otherwise the grant is dropped and the player is
            // told to reopen the menu.
            if (origin != screen || screen != Minecraft.m_91087_().f_91080_ || response == null) {
                final LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (player != null) player.m_5661_(Component.m_237113_("Wish menu expired. Open the dragon's menu again."), false);
                return;
            }
            // A bound Ready wraps the grant in a Confirm that carries its ticket. Otherwise the
            // grant goes out unchanged.
            if (response.bound()) WishNetwork.CHANNEL.sendToServer(new MenuProtocol.Confirm(response.ticket(), wish));
            else NetworkHandler.sendToServer(wish);
            return;
        }
        // Packets other than wish grants pass straight through.
        NetworkHandler.sendToServer(packet);
    }

    private WishConfirmationScreen() {
    }

    /**
     * Supplies the dragon, row data and count that tick() needs to build an Open request.
     */
    public interface View {
        DragonWishEntity betterballs$dragon();

        int betterballs$count();

        String betterballs$rows();
    }
}
