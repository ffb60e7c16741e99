/*
 * Lets configured wishes for the dmzultra:space_super_shenron provider take part in WishService.
 * grant treats configured ids as owned and sends non-QOL ones to UltraSpaceGrants.grantSelected.
 * ids appends or substitutes configured ids in the native list. lines rewrites configured rows
 * under random wire ids and registers them with UltraSpaceGrants. refusal supplies a reason when
 * the native one is missing or is the generic unknown text, and bdb$entry is the lookup all of
 * these share.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.space.balls.BallNet;
import com.dmzultra.space.balls.WishService;
import com.dmzultra.ultraqol.wish.QolWishes;

import de.sylaria.dmzbetterballs.custom.UltraSpaceGrants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WishService.class, remap = false)
public abstract class SpaceWishMixin {

    /** Configured entries count as owned; QOL ids still go to QolWishes, the rest to
     *  UltraSpaceGrants. */
    @Redirect(method = "grant",
            at = @At(value = "INVOKE",
                    target = "Lcom/dmzultra/ultraqol/wish/QolWishes;owns(Ljava/lang/String;)Z"),
            require = 1, allow = 1)
    private static boolean bdb$owns(String id) {
        return QolWishes.owns(id) || bdb$entry(id) != null;
    }

    @Redirect(method = "grant",
            at = @At(value = "INVOKE",
                    target = "Lcom/dmzultra/ultraqol/wish/QolWishes;grant(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;I)Lnet/minecraft/network/chat/Component;"),
            require = 1, allow = 1)
    private static Component bdb$dispatch(ServerPlayer owner, String wishId, int wishEpoch, ServerPlayer player, String id, int target, int epoch) {
        // The first three parameters are the original QolWishes.grant arguments and the last four
        // are grant's own, so QOL ids still reach QolWishes.grant unchanged.
        if (QolWishes.owns(wishId)) return QolWishes.grant(owner, wishId, wishEpoch);

        // Any non-QOL id that reaches this call goes to grantSelected with grant's original
        // player, id, target and epoch.
        return UltraSpaceGrants.grantSelected(player, id, target, epoch);
    }
    @Unique
    private static final String bdb$provider = "dmzultra:space_super_shenron";
    @Unique
    private static de.sylaria.dmzbetterballs.custom.WishDefinitions.ProviderEntry bdb$entry(String id) {
        // Returns the first entry with that id from the provider's list, or null; a later entry
        // with the same id is never found.
        for (var e : de.sylaria.dmzbetterballs.custom.WishDefinitions.forProvider(bdb$provider)) if (e.id().equals(id)) return e;
        return null;
    }
    /**
     * ids replaces a native id only when this returns 0 for it.
     */
    @Shadow private static int chooser(String id) { throw new AssertionError(); }
    @Inject(method = "ids", at = @At("RETURN"), cancellable = true, require = 1)
    private static void bdb$ids(ServerPlayer p, CallbackInfoReturnable<List<String>> result) {
        List<de.sylaria.dmzbetterballs.custom.WishDefinitions.ProviderEntry> entries =
                de.sylaria.dmzbetterballs.custom.WishDefinitions.forProvider(bdb$provider);
        // With no configured entries, the native list is returned untouched.
        if (entries.isEmpty()) return;

        List<String> nativeIds = result.getReturnValue();
        // The copy is edited, while nativeIds keeps the original for the membership checks below.
        ArrayList<String> ids = new ArrayList<>(nativeIds);
        for (var e : entries) {
            // An empty replaces appends at the end; otherwise the entry takes the replaced id's
            // position, or -1 when that id is absent.
            int pos = e.replaces().isEmpty() ? ids.size() : ids.indexOf(e.replaces());
            // Skipped when the replaced id is absent, the entry's id is already listed, or the
            // replaced id is not native or its chooser is not 0. Example: native [a, b] with entry
            // x replacing b and chooser(b) == 0 gives [a, x].
            if (pos < 0 || ids.contains(e.id())
                    || !(e.replaces().isEmpty() || nativeIds.contains(e.replaces()) && chooser(e.replaces()) == 0)) continue;
            if (!e.replaces().isEmpty()) ids.remove(pos);
            // An entry with a null wish still removes the id it replaces but adds nothing, which
            // hides that native wish.
            if (e.wish() != null) ids.add(pos, e.id());
        }
        // List.copyOf returns an unmodifiable list and throws if any element is null.
        result.setReturnValue(List.copyOf(ids));
    }

    @Inject(method = "lines", at = @At("RETURN"), cancellable = true, require = 1)
    private static void bdb$lines(ServerPlayer p, CallbackInfoReturnable<List<BallNet.WishLine>> result) {
        // With no configured entries, nothing is rewritten and UltraSpaceGrants.opened is not
        // called.
        if (de.sylaria.dmzbetterballs.custom.WishDefinitions.forProvider(bdb$provider).isEmpty()) return;

        ArrayList<BallNet.WishLine> lines = new ArrayList<>(result.getReturnValue());
        java.util.HashMap<String, String> offers = new java.util.HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            BallNet.WishLine line = lines.get(i);
            var entry = bdb$entry(line.id());
            if (entry == null || entry.wish() == null) continue;

            de.sylaria.dmzbetterballs.custom.ConfiguredWish wish = entry.wish();
            // Each call gives every configured row a fresh 32-character id, and offers maps it
            // back to the configured id.
            String wireId = java.util.UUID.randomUUID().toString().replace("-", "");
            offers.put(wireId, line.id());
            // Name and description become translation keys from the configured wish, while open,
            // reason, chooser, group and limits are kept from the native row.
            lines.set(i, new BallNet.WishLine(wireId, line.open(), Component.m_237115_(wish.getName()),
                    Component.m_237115_(wish.getDescription()), line.why(), line.chooser(), line.group(), line.limits()));
        }

        // This runs even when offers is empty; SuperBalls.choose later passes the submitted id
        // through UltraSpaceGrants.choice.
        UltraSpaceGrants.opened(p, WishService.ids(p), offers);
        result.setReturnValue(List.copyOf(lines));
    }

    @Inject(method = "refusal", at = @At("RETURN"), cancellable = true, require = 1)
    private static void bdb$refusal(ServerPlayer p, String id, int choice, CallbackInfoReturnable<Component> result) {
        var e = bdb$entry(id);
        // Ids without a configured wish keep the native reason.
        if (e == null || e.wish() == null) return;

        Component nativeReason = result.getReturnValue();
        // A native reason is kept unless it is the generic unknown-wish key; only null or that key
        // falls through.
        if (nativeReason != null && (!(nativeReason.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents t)
                || !t.m_237508_().equals("gui.dmzultra.space.wish.why.unknown"))) return;

        // For a replacement, the replaced native wish's refusal wins whenever it has one.
        if (!e.replaces().isEmpty()) {
            Component prior = WishService.refusal(p, e.replaces(), choice);
            if (prior != null) {
                result.setReturnValue(prior);
                return;
            }
        }

        // itemsFit is checked for this wish alone, paired with the single value 0.
        boolean eligible = e.wish().eligible(p)
                && de.sylaria.dmzbetterballs.custom.ConfiguredWish.itemsFit(p, java.util.List.of(e.wish()), java.util.List.of(0));
        // null means no refusal, otherwise a fixed literal message is shown.
        result.setReturnValue(eligible ? null : Component.m_237113_("Check your character requirements and inventory space."));
    }
}
