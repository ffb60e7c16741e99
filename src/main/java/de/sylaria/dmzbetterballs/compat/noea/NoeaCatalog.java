/*
 * Offers configurable wishes in place of the native Super Shenron wish. open snapshots the catalog
 * into a per-player Menu and sends it, and choose checks the returned ticket before running the
 * native wish handler. allowNative gates native menu options, and completeCost replays an
 * interrupted paid wish from its intent file and recovery log. The static hooks grantSelected,
 * beforeNativeCost, recordRespawn, recoveredRespawn, clockBooked and selectedName read the
 * thread-local Selection. choose and completeCost set that Selection around the handler call and
 * always clear it afterwards. Most hooks do nothing until grantSelected has marked the Selection
 * paid.
 */
package de.sylaria.dmzbetterballs.compat.noea;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.SuperShenronWishPacket;
import com.butterjaffa.noeabosses.entity.SuperShenronEntity;

import de.sylaria.dmzbetterballs.compat.noea.mixin.WishInvoker;
import de.sylaria.dmzbetterballs.custom.ConfiguredWish;
import de.sylaria.dmzbetterballs.custom.WishDefinitions;
import de.sylaria.dmzbetterballs.custom.WishExperienceCallbacks;
import de.sylaria.dmzbetterballs.custom.WishJournal;
import de.sylaria.dmzbetterballs.custom.WishMenuBinding;
import de.sylaria.dmzbetterballs.custom.WishPlayerCheckpoint;
import de.sylaria.dmzbetterballs.custom.WishProviderCheckpoint;
import de.sylaria.dmzbetterballs.custom.WishServerRun;
import de.sylaria.dmzbetterballs.custom.WishSettlement;
import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.CooldownData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

public final class NoeaCatalog {
   /**
    * Used as the key for looking up wish definitions and as both provider arguments of every scope
    * check.
    */
   public static final String PROVIDER = "noeabosses:super_shenron";
   /**
    * Weak keys let a departed player's menu be collected. Each open or invalidate drops the
    * previous menu.
    */
   private static final Map<ServerPlayer, Menu> menus = new WeakHashMap<>();
   public static void invalidate(ServerPlayer player) { menus.remove(player); }
   /**
    * A snapshot taken at open time. valid compares the summon, profile and definition fingerprints
    * against live state, and choose compares the ticket.
    */
   private record Menu(UUID summon, UUID ticket, String profile, List<String> definitions, List<ConfiguredWish> offers) {}
   /**
    * State for one wish attempt. menu is null on the recovery path, where recovery and recoveryLog
    * are set instead. journal exists only after a fresh reservation. intentFile is set only when a
    * Noea intent was persisted.
    */
   private static final class Selection {
      final Menu menu;
      final ServerPlayer player;
      final ConfiguredWish wish;
      WishJournal journal;
      Path intentFile, recoveryLog;
      CompoundTag recovery;
      boolean paid;
      Selection(ServerPlayer player, Menu menu, ConfiguredWish wish) { this.player = player; this.menu = menu; this.wish = wish; }
   }
   /**
    * Also acts as a re-entry guard: choose returns and completeCost returns false while a
    * Selection is already set.
    */
   private static final ThreadLocal<Selection> current = new ThreadLocal<>();
   /**
    * A disabled entry becomes "disabled/" plus its id, so enabling, disabling or editing any
    * definition changes the list and invalidates open menus.
    */
   private static List<String> definitions() { return WishDefinitions.forProvider(PROVIDER).stream().map(e -> e.wish() == null ? "disabled/" + e.id() : e.wish().definitionHash).toList(); }

   public static void open(ServerPlayer player, int entity) {
      // Removing the menu first means a rejected open leaves no stale menu for choose to accept.
      menus.remove(player);
      if (!(player.m_284548_().m_6815_(entity) instanceof SuperShenronEntity dragon)
            || !dragon.isOwner(player.m_20148_()) || dragon.hasGrantedWish() || dragon.isDeparting()) return;
      String profile = WishMenuBinding.profile(player);
      // A null profile yields no offers, and valid rejects a null profile, so such a menu can
      // never lead to a grant.
      List<ConfiguredWish> offers = profile == null ? List.of() : WishDefinitions.forProvider(PROVIDER).stream().map(WishDefinitions.ProviderEntry::wish)
            .filter(Objects::nonNull).filter(w -> w.eligible(player)).toList();
      // A fresh random ticket on every open means a choice sent against an older catalog fails the
      // ticket check in choose.
      Menu menu = new Menu(dragon.m_20148_(), UUID.randomUUID(), profile, definitions(), offers);
      menus.put(player, menu);
      List<WishNetwork.Row> rows = offers.stream().map(w -> new WishNetwork.Row(w.stableId, w.getName(), w.getDescription())).toList();
      WishNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new WishNetwork.Catalog(entity, menu.ticket, rows));
   }
   /**
    * Requires the same summon, still owned, with no wish granted and not departing, plus an
    * unchanged active profile and definition list.
    */
   private static boolean valid(ServerPlayer player, SuperShenronEntity dragon, Menu menu) {
      return menu != null && menu.profile != null && menu.summon.equals(dragon.m_20148_()) && dragon.isOwner(player.m_20148_())
            && !dragon.hasGrantedWish() && !dragon.isDeparting() && menu.profile.equals(WishMenuBinding.profile(player)) && menu.definitions.equals(definitions());
   }
   /**
    * Negative options pass unchecked. Other options pass only if the menu is valid, or if there is
    * no menu and no definitions are configured. The scope check must also succeed and the summon
    * must not be reserved. Every other case messages the player and refuses.
    */
   static boolean allowNative(ServerPlayer player, int entity, int option) {
      if (option < 0) return true;
      if (!(player.m_284548_().m_6815_(entity) instanceof SuperShenronEntity dragon)) return false;
      Menu menu = menus.get(player);
      try {
         if (valid(player, dragon, menu) || menu == null && WishDefinitions.forProvider(PROVIDER).isEmpty()) {
            // Only its checks matter here; the returned scope is discarded.
            WishMenuBinding.checkedScope(player, WishMenuBinding.profile(player), PROVIDER, PROVIDER);
            if (!WishServerRun.get(player.f_8924_).reserved(dragon.m_20148_())) return true;
         }
      } catch (IOException exception) { warn(player, dragon.m_20148_(), exception); return false; }
      player.m_213846_(Component.m_237113_("This wish menu is no longer available for the active character."));
      return false;
   }
   public static void choose(ServerPlayer player, int entity, UUID ticket, String id) {
      Menu menu = menus.get(player);
      // The current.get() check stops a nested choice from starting while another Selection is
      // active on this thread.
      if (!(player.m_284548_().m_6815_(entity) instanceof SuperShenronEntity dragon) || !valid(player, dragon, menu) || !menu.ticket.equals(ticket) || current.get() != null) return;
      ConfiguredWish wish = menu.offers.stream().filter(w -> w.stableId.equals(id)).findFirst().orElse(null);
      // Re-checks eligibility and inventory room at choice time, because both may have changed
      // since open.
      if (wish == null || !wish.eligible(player) || !ConfiguredWish.itemsFit(player, List.of(wish), List.of(0))) return;
      if (!WishExperienceCallbacks.supported(player, List.of(wish))) return;
      Selection selection = new Selection(player, menu, wish);
      current.set(selection);
      try {
         ((WishInvoker) new SuperShenronWishPacket(entity, 1)).better$handle(player);
         // The run is finalised only when both the grant and the dragon agree. Otherwise the menu
         // stays for another attempt.
         if (selection.paid && dragon.hasGrantedWish()) {
            // The Noea state and checkpoint are saved before HANDLER_RETURNED and before the
            // intent file is deleted. A crash in between leaves the intent available for
            // completeCost.
            if (selection.intentFile != null) saveNoeaState(player);
            WishPlayerCheckpoint.providerReturned(player, selection.journal);
            selection.journal.append("HANDLER_RETURNED");
            if (selection.intentFile != null) Files.deleteIfExists(selection.intentFile);
            menus.remove(player);
         }
      } catch (IOException exception) { warn(player, menu.summon, exception); }
      finally { current.remove(); if (selection.journal != null) try { selection.journal.close(); } catch (IOException exception) { warn(player, menu.summon, exception); } }
   }
   /**
    * Returns null outside a choice or recovery.
    */
   public static String selectedName() { Selection s = current.get(); return s == null ? null : s.wish.getName(); }

   public static void onLogin(ServerPlayer player) { NoeaPaidWish.login(player); }
   public static void onTick(ServerPlayer player) { NoeaPaidWish.tick(player); }
   /**
    * The recovery path writes the cost marker to the recovery log only if it is not already the
    * last complete record, so repeated recovery does not duplicate it. The fresh path writes it to
    * the journal only when an intent was persisted.
    */
   public static void beforeNativeCost() {
      Selection s = current.get();
      if (s == null || !s.paid) return;
      try {
         if (s.recoveryLog != null) {
            if (!"NOEA_NATIVE_COST_WRITING".equals(WishJournal.lastCompleteRecord(s.recoveryLog))) {
               NoeaPaidWish.append(s.recoveryLog, "NOEA_NATIVE_COST_WRITING");
            }
         } else if (s.intentFile != null) s.journal.append("NOEA_NATIVE_COST_WRITING");
      } catch (IOException exception) { throw new UncheckedIOException(exception); }
   }
   static void saveNoeaState(ServerPlayer player) throws IOException {
      WishProviderCheckpoint.save(player.f_8924_, Map.of("noeabosses_deep_space", DeepSpaceSavedData.get(player.m_284548_())));
   }
   public static void recordRespawn(long before, long after) {
      Selection s = current.get();
      // Records the booking once per intent. Nothing is done when the recovered intent already
      // holds a RespawnAfter value.
      if (s == null || !s.paid || s.intentFile == null || s.recovery != null && s.recovery.m_128441_("RespawnAfter")) return;
      // Only the known dmzrealtime release reports respawn bookings in this form
      if (ModList.get().getModContainerById("dmzrealtime")
            .filter(m -> m.getModInfo().getVersion().toString().equals("1.2.7")).isEmpty()) return;
      try {
         CompoundTag intent = NbtIo.m_128937_(s.intentFile.toFile());
         // A second assignment or a non-positive deadline is treated as corruption, not
         // overwritten.
         if (intent.m_128441_("RespawnAfter") || after <= 0L) throw new IOException("Unexpected Noea respawn assignment");
         intent.m_128356_("RespawnBefore", before); intent.m_128356_("RespawnAfter", after); WishSettlement.atomicNbt(s.intentFile, intent);
      } catch (IOException exception) { throw new UncheckedIOException(exception); }
   }
   /**
    * Returns null unless a recovery carries a recorded booking. Example: RespawnBefore 1000 and
    * RespawnAfter 5000. A current deadline of 1000 or 5000 both return 5000, while 3000, or
    * disabled, throws.
    */
   public static Long recoveredRespawn(long currentDeadline, boolean disabled) {
      Selection selection = current.get();
      if (selection == null || !selection.paid || selection.recovery == null || !selection.recovery.m_128441_("RespawnAfter")) return null;
      CompoundTag data = selection.recovery;
      if (disabled || currentDeadline != data.m_128454_("RespawnBefore") && currentDeadline != data.m_128454_("RespawnAfter")) {
         throw new IllegalStateException("Noea respawn state changed after the interrupted booking");
      }
      return data.m_128454_("RespawnAfter");
   }

   static boolean completeCost(ServerPlayer player, SuperShenronEntity dragon, CompoundTag intent, Path log) throws IOException {
      // Refuses while any Selection or wish journal is active, so recovery never overlaps a live
      // wish.
      if (current.get() != null || WishJournal.active()) return false;
      // Needs both the stable id and the definition hash to match. If the definition was edited
      // since the intent was written, recovery fails.
      ConfiguredWish wish = WishDefinitions.forProvider(PROVIDER).stream().map(WishDefinitions.ProviderEntry::wish)
            .filter(Objects::nonNull).filter(w -> w.stableId.equals(intent.m_128461_("Wish")) && w.definitionHash.equals(intent.m_128461_("Definition")))
            .findFirst().orElse(null);
      if (wish == null) return false;
      WishMenuBinding.checkedScope(player, intent.m_128461_("Profile"), PROVIDER, PROVIDER, dragon.m_20148_());
      Selection selection = new Selection(player, null, wish);
      selection.recovery = intent; selection.recoveryLog = log;
      // Resolves to <log dir>/noea/<player uuid>/<summon uuid>.nbt beside the recovery log.
      selection.intentFile = log.getParent().resolve("noea").resolve(player.m_20148_().toString()).resolve(dragon.m_20148_() + ".nbt");
      current.set(selection);
      try {
         ((WishInvoker) new SuperShenronWishPacket(dragon.m_19879_(), 1)).better$handle(player);
         if (selection.paid && dragon.hasGrantedWish()) {
            saveNoeaState(player);
            // Saves a recovered-provider checkpoint in place of providerReturned, because no fresh
            // journal exists here.
            WishPlayerCheckpoint.saveRecoveredProvider(player, dragon.m_20148_(), intent.m_128461_("Profile"), intent.m_128451_("Actions"));
            NoeaPaidWish.append(log, "HANDLER_RETURNED");
            LoggerFactory.getLogger("BetterDragonBalls").info("Recovered native Noea cost on original summon {} without additional rewards", dragon.m_20148_());
            return true;
         }
         return false;
      } finally { current.remove(); }
   }
   /**
    * Must run under a Selection; otherwise requireNonNull throws. On recovery it only re-enters
    * the cost and marks the Selection paid, with no new grant.
    */
   public static boolean grantSelected(ServerPlayer player) {
      Selection s = Objects.requireNonNull(current.get());
      try {
         if (s.recovery != null) {
            NoeaPaidWish.enterCost(s.recoveryLog, s.recovery); s.paid = true; return true;
         }
         // An existing journal means this Selection was already granted, so a second call cannot
         // pay twice.
         if (s.journal != null) return false;
         Menu menu = s.menu;
         var scope = WishMenuBinding.checkedScope(player, menu.profile, PROVIDER, PROVIDER);
         // Looks the summon up again and revalidates, since state may have changed since choose.
         if (!(player.m_284548_().m_8791_(menu.summon) instanceof SuperShenronEntity dragon) || !valid(player, dragon, menu)) return false;
         // A null intent means no intent file is written and no fee marker is recorded in the
         // journal.
         CompoundTag intent = NoeaPaidWish.bind(player, dragon, s.wish, menu.profile);
         s.journal = WishServerRun.get(player.f_8924_).reserve(scope, menu.summon, "player=" + player.m_20148_() + " profile=" + menu.profile
               + " provider=" + PROVIDER + " summon=" + menu.summon + " slot=1 definition=" + s.wish.definitionJson);
         s.journal.selections(List.of(s.wish.stableId));
         if (intent != null) s.intentFile = NoeaPaidWish.persist(player, intent);
         // The validator re-checks the profile and definition list when the journal invokes it,
         // and throws if either changed.
         s.journal.validateWith(() -> {
            if (!menu.profile.equals(WishMenuBinding.profile(player)) || !menu.definitions.equals(definitions())) {
               throw new IllegalStateException("Noea wish profile or catalog changed");
            }
         });
         s.wish.grant(player);
         if (intent != null) NoeaPaidWish.paid(s.journal);
         s.paid = true;
         return true;
      } catch (IOException | RuntimeException exception) {
         warn(player, s.recovery == null ? s.menu.summon : s.recovery.m_128342_("Summon"), exception); return false;
      }
   }

   /**
    * Only acts when paid with an intent file. The key must be this player's super set key, the
    * intent must hold a recorded respawn for this owner, and its summon must have granted its
    * wish.
    */
   public static void clockBooked(String key, long previous, long deadline, CompoundTag oldPayment,
                                  WishSettlement.PaymentStore ledger) {
      Selection s = current.get();
      if (s == null || !s.paid || s.intentFile == null) return;
      try {
         CompoundTag intent = NbtIo.m_128937_(s.intentFile.toFile());
         CooldownData clock = CooldownData.get(s.player.f_8924_);
         if (!key.equals(clock.key(BallSet.SUPER, s.player.m_20148_())) || !intent.m_128441_("RespawnAfter")
               || !s.player.m_20148_().equals(intent.m_128342_("Owner"))) return;
         UUID tx = intent.m_128342_("Summon");
         if (!(s.player.m_284548_().m_8791_(tx) instanceof SuperShenronEntity dragon) || !dragon.hasGrantedWish()) return;
         CompoundTag payment = new CompoundTag();
         payment.m_128362_("Transaction", tx); payment.m_128362_("Owner", s.player.m_20148_());
         payment.m_128359_("Profile", intent.m_128461_("Profile")); payment.m_128359_("Key", key); payment.m_128356_("Deadline", deadline);
         payment.m_128405_("Actions", intent.m_128451_("Actions")); payment.m_128359_("Set", "super");
         // Keeps a copy of the previous payment and deadline next to the new fee.
         intent.m_128365_("Fee", payment); intent.m_128365_("PreviousFee", oldPayment.m_6426_()); intent.m_128356_("PreviousDeadline", previous);
         intent.m_128359_("Clock", clock.timeMode().name()); intent.m_128359_("Scope", clock.scope().name());
         CompoundTag token = WishPlayerCheckpoint.evaluatedNoeaToken(s.player, tx, intent.m_128461_("Profile"),
               intent.m_128451_("Actions"), intent.m_128461_("Token"));
         intent.m_128365_("TokenCost", token);
         // The fee and token are written to the intent before the fee-decided marker, the ledger
         // restore and the token checks. Recovery therefore always finds the decision that the
         // later steps act on.
         WishSettlement.atomicNbt(s.intentFile, intent);
         if (s.journal != null) s.journal.append("NOEA_FEE_DECIDED");
         else NoeaPaidWish.append(s.recoveryLog, "NOEA_FEE_DECIDED");
         ledger.betterballs$restorePayment(key, payment);
         WishPlayerCheckpoint.confirmLiveToken(s.player, token);
         // A mismatch between the persisted and live token aborts with an IOException, which is
         // rethrown unchecked.
         if (!WishPlayerCheckpoint.recoverNoeaToken(s.player, tx, intent.m_128461_("Profile"), intent.m_128451_("Actions"), token)) {
            throw new IOException("Noea token persistence conflicts with the live profile");
         }
         saveNoeaState(s.player);
      } catch (IOException exception) { throw new UncheckedIOException(exception); }
   }
   /**
    * Logs the summon with the cause and tells the player an administrator must check the wish.
    */
   private static void warn(ServerPlayer p, UUID summon, Exception ex) {
      LoggerFactory.getLogger("BetterDragonBalls").warn("Noea wish {} requires review", summon, ex);
      p.m_213846_(Component.m_237113_("Ask a server administrator to review this wish."));
   }
   private NoeaCatalog() {}
}
