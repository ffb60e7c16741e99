/*
 * Adds a receipt CompoundTag to DMZ Resources through the RpgApReceipt interface. The receipt is
 * written under its own key after save builds its tag, restored after load and taken over after
 * copyFrom. Getter and setter work on separate tag objects, so callers never hold the stored
 * instance.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dragonminez.common.stats.character.Resources;

import de.sylaria.dmzbetterballs.custom.RpgApReceipt;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Persists the RPG level receipt on the saved DMZ resources payload and
 * carries it through load and copy.
 */
@Mixin(value = Resources.class, remap = false)
public abstract class RpgResourcesReceiptMixin implements RpgApReceipt {
	/**
	 * Key under which save stores the receipt; load reads the same key.
	 */
	@Unique
	private static final String bdb$RPG_RECEIPT =
		"BetterDragonBallsRpgLevelReceipt";
	/**
	 * Null means no receipt: the getter then returns a new empty tag and save adds no entry.
	 */
	@Unique
	private CompoundTag bdb$rpgReceipt;

	@Override
	public CompoundTag bdb$rpgApReceipt() {
		return bdb$rpgReceipt == null ? new CompoundTag() : bdb$rpgReceipt.m_6426_();
	}

	@Override
	public void bdb$rpgApReceipt(CompoundTag tag) {
		bdb$rpgReceipt = tag.m_128456_() ? null : tag.m_6426_();
	}

	/**
	 * Injecting at RETURN adds the receipt to the tag save has already filled with the native
	 * fields.
	 */
	@Inject(method = "save()Lnet/minecraft/nbt/CompoundTag;",
		at = @At("RETURN"), require = 1, allow = 1)
	private void bdb$writeRpgReceipt(CallbackInfoReturnable<CompoundTag> saved) {
		if (bdb$rpgReceipt != null) {
			saved.getReturnValue().m_128365_(
				bdb$RPG_RECEIPT, bdb$rpgReceipt.m_6426_()
			);
		}
	}

	@Inject(method = "load(Lnet/minecraft/nbt/CompoundTag;)V",
		at = @At("RETURN"), require = 1, allow = 1)
	private void bdb$readRpgReceipt(CompoundTag tag, CallbackInfo loaded) {
		bdb$rpgApReceipt(tag.m_128469_(bdb$RPG_RECEIPT));
	}

	@Inject(method = "copyFrom("
		+ "Lcom/dragonminez/common/stats/character/Resources;)V",
		at = @At("RETURN"), require = 1, allow = 1)
	private void bdb$copyRpgReceipt(Resources source, CallbackInfo copied) {
		// The cast holds for every Resources, because this mixin adds RpgApReceipt to the class.
		bdb$rpgApReceipt(((RpgApReceipt) source).bdb$rpgApReceipt());
	}
}
