/*
 * Makes DragonWishScreen act as a WishConfirmationScreen.View that supplies the dragon entity for
 * the screen's entity id, the wish count and a hash of the board's wish names. Its grant packet
 * goes to WishConfirmationScreen.send instead of straight to the server. The hash is refreshed
 * each time board runs for this screen's entity, so betterballs$rows follows the latest board.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import de.sylaria.dmzbetterballs.client.WishConfirmationScreen;
import de.sylaria.dmzbetterballs.custom.MenuConfirmations;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records a hash of the wish names on this screen's board and sends the grant packet through
 *  {@link WishConfirmationScreen}. */
@Pseudo
@Mixin(targets = "com.dmzultra.wishes.client.DragonWishScreen", remap = false)
public abstract class UltraConfirmationMixin implements WishConfirmationScreen.View {
    /**
     * The shadowed fields hold the screen's dragon entity id and its wish count.
     */
    @Shadow @Final private int entity;
    @Shadow @Final private int count;
    /**
     * Null until a matching board arrives, and reset to null by a board whose rows are out of
     * order.
     */
    @Unique private String betterballs$display;

    @Override public DragonWishEntity betterballs$dragon() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Null when no client level is loaded or the id does not resolve to a DragonWishEntity.
        return level != null && level.m_6815_(entity) instanceof DragonWishEntity dragon ? dragon : null;
    }
    @Override public int betterballs$count() { return count; }
    @Override public String betterballs$rows() { return betterballs$display; }

    @Inject(method = "board", at = @At("RETURN"), require = 1)
    private void betterballs$board(CompoundTag board, CallbackInfo ci) {
        // A board for another entity is ignored and leaves the previous hash in place.
        if (board.m_128451_("Entity") != entity) return;

        // Type 10 selects compound tags.
        ListTag rows = board.m_128437_("Wishes", 10);
        var names = new ArrayList<String>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.m_128728_(i);
            if (row.m_128451_("I") != i) {
                betterballs$display = null;
                return;
            }
            names.add(row.m_128461_("Name"));
        }
        betterballs$display = MenuConfirmations.namesHash(names);
    }

    @Redirect(method = "grant",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/network/NetworkHandler;sendToServer(Ljava/lang/Object;)V"),
            require = 1, allow = 1)
    private void betterballs$confirm(Object packet) {
        // Whether and when the packet reaches the server is left to WishConfirmationScreen.send.
        WishConfirmationScreen.send(this, packet);
    }
}
