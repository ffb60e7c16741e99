/*
 * Gates each mixin on which companion mods are in the loading mod list and, for several, on an
 * exact version string. shouldApplyMixin tests the mixin class name against a chain of rules in a
 * fixed order, and the first match decides. A more specific rule must therefore stay above a
 * broader one that also matches. Names that match no rule always apply, postApply logs every
 * applied mixin, and the other plugin hooks do nothing.
 */
package de.sylaria.dmzbetterballs.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Decides per mixin whether its compatibility target is installed. */
public final class CompatPlugin implements IMixinConfigPlugin {
    public void onLoad(String mixinPackage) {}
    public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // This matches NoeaEntityStoreLevel, NoeaEntityStoreManager and NoeaEntityStoreWorker, and
        // only noeabosses at exactly 1.2.2 enables them; any other version string, newer ones
        // included, disables them.
        if (mixinClassName.contains(".NoeaEntityStore")) {
            var mod = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList().getModFileById("noeabosses");
            return mod != null && mod.getMods().stream().anyMatch(info -> info.getModId().equals("noeabosses")
                    && info.getVersion().toString().equals("1.2.2"));
        }
        // Applied only when dragonminez reports exactly 2.2.1.
        if (mixinClassName.endsWith(".WishStorageQueue221Mixin")) {
            var mod = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList().getModFileById("dragonminez");
            return mod != null && mod.getMods().stream().anyMatch(info -> info.getModId().equals("dragonminez")
                    && info.getVersion().toString().equals("2.2.1"));
        }
        // Applied only with dmzrealtime at exactly 1.2.7, the ledger that CooldownPaymentMixin
        // targets.
        if (mixinClassName.endsWith(".CooldownPaymentMixin")) {
            var mod = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList().getModFileById("dmzrealtime");
            return mod != null && mod.getMods().stream().anyMatch(info -> info.getModId().equals("dmzrealtime")
                    && info.getVersion().toString().equals("1.2.7"));
        }
        // Needs both the modern generation and dmzplus present, at any version.
        if (mixinClassName.endsWith(".ToronboCatalogMixin"))
            return DmzGeneration.modern() && net.minecraftforge.fml.loading.FMLLoader.getLoadingModList()
                    .getModFileById("dmzplus") != null;
        // Sits above the broader Ultra rule, so RpgTp classes, which would also match
        // .compat.ultra.Rpg, need dragonminez 2.2.1 as well as dmzultra 0.7.0.
        if (mixinClassName.contains(".compat.ultra.RpgTp")
                || mixinClassName.contains(".compat.ultra.Health")
                || mixinClassName.endsWith(".StunControlAccess")) {
            var loaded = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList();
            var dmz = loaded.getModFileById("dragonminez");
            var ultra = loaded.getModFileById("dmzultra");
            return dmz != null && dmz.getMods().stream().anyMatch(info -> info.getModId().equals("dragonminez")
                    && info.getVersion().toString().equals("2.2.1"))
                    && ultra != null && ultra.getMods().stream()
                    .anyMatch(info -> info.getModId().equals("dmzultra")
                            && info.getVersion().toString().equals("0.7.0"));
        }
        // Because && binds tighter than ||, dmzultra 0.7.0 enables all of these, while 0.6.0 or
        // 0.6.2 enables only UltraConfirmationMixin; for example, a Crafted mixin on 0.6.2 is
        // skipped.
        if (mixinClassName.endsWith(".WishEffectCriteriaAccess")
                || mixinClassName.endsWith(".SpaceWishMixin")
                || mixinClassName.endsWith(".SpaceChoiceMixin")
                || mixinClassName.endsWith(".UltraConfirmationMixin")
                || mixinClassName.contains(".compat.ultra.Crafted")
                || mixinClassName.contains(".compat.ultra.Rpg")) {
            var mod = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList().getModFileById("dmzultra");
            return mod != null && mod.getMods().stream().anyMatch(info -> info.getModId().equals("dmzultra")
                    && (info.getVersion().toString().equals("0.7.0")
                    || mixinClassName.endsWith(".UltraConfirmationMixin")
                    && Set.of("0.6.0", "0.6.2").contains(info.getVersion().toString())));
        }
        // Any other Ultra compat mixin only needs dmzultra present, whatever its version.
        if (mixinClassName.contains(".compat.ultra."))
            return net.minecraftforge.fml.loading.FMLLoader.getLoadingModList()
                    .getModFileById("dmzultra") != null;
        // These two apply only when noeabosses is absent.
        if (mixinClassName.endsWith(".NoeaWishConfigMixin") || mixinClassName.endsWith(".NoeaSkillVisibilityMixin"))
            return net.minecraftforge.fml.loading.FMLLoader.getLoadingModList()
                    .getModFileById("noeabosses") == null;
        if (mixinClassName.endsWith(".CharacterSnapshotMixin"))
            return net.minecraftforge.fml.loading.FMLLoader.getLoadingModList()
                    .getModFileById("dmzcharacterslots") != null;
        if (mixinClassName.endsWith(".SparkingWishReloadMixin") || mixinClassName.endsWith(".SparkingConfirmationMixin"))
            return DmzGeneration.modern() && net.minecraftforge.fml.loading.FMLLoader.getLoadingModList()
                    .getModFileById("dmzsparking") != null;
        // Exactly one of the two Potential persistence mixins applies, chosen by
        // NoeaPotentialCompat.enabled(), which can throw instead of answering.
        if (mixinClassName.endsWith(".PotentialPersistence22NoeaMixin"))
            return NoeaPotentialCompat.enabled();
        if (mixinClassName.endsWith(".PotentialPersistenceMixin"))
            return !NoeaPotentialCompat.enabled();
        // Tested after the specific names above, so a dmz22 mixin already matched there keeps that
        // earlier rule's result.
        if (mixinClassName.contains(".compat.dmz22."))
            return DmzGeneration.modern();
        if (mixinClassName.endsWith(".PotentialGuardMixin"))
            return !DmzGeneration.modern();
        return true;
    }

    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    public List<String> getMixins() { return null; }
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        org.slf4j.LoggerFactory.getLogger("dmzbetterdragonballs")
                .info("APPLIED {} -> {}", mixinClassName, targetClassName);
    }
}
