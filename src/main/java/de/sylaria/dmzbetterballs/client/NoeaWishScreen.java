/*
 * Shows a paged client menu of wishes for one entity id. It lists the built-in wishes first, then
 * the rows of a catalog the server sent. catalog() stores incoming data and refreshes a matching
 * open screen. open() builds a screen and takes that stored catalog if the entity matches. Each
 * built-in choice sends a Request with its option index, and each catalog row sends a Selection
 * with the catalog ticket and the row id. Cancel or escape sends option -1.
 */
package de.sylaria.dmzbetterballs.client;

import de.sylaria.dmzbetterballs.compat.noea.WishNetwork;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NoeaWishScreen extends Screen {
    private final int entity;
    /**
     * Holds the last catalog received, shared by all instances. open() clears it even when its
     * entity differs, so a catalog for another entity is dropped.
     */
    private static WishNetwork.Catalog pending;
    private WishNetwork.Catalog catalog;
    private int page;

    private record Choice(String label, String description, Runnable select) {
    }

    private NoeaWishScreen(final int entity) {
        super(Component.m_237115_("screen.noeabosses.super_shenron.title"));
        this.entity = entity;
    }

    /**
     * The catalog is stored as pending even after it has been applied to an open screen, so a
     * later open() for the same entity starts with it.
     */
    public static void catalog(final WishNetwork.Catalog data) {
        if (Minecraft.m_91087_().f_91080_ instanceof NoeaWishScreen screen && screen.entity == data.entity()) {
            screen.catalog = data;
            screen.m_232761_();
        }
        pending = data;
    }

    public static void open(final int entity) {
        final NoeaWishScreen screen = new NoeaWishScreen(entity);
        if (pending != null && pending.entity() == entity) screen.catalog = pending;
        pending = null;
        Minecraft.m_91087_().m_91152_(screen);
    }

    @Override
    protected void m_7856_() {
        final ArrayList<Choice> choices = new ArrayList<>();
        // Native wishes first, then the rows of the server catalog.
        choices.add(nativeChoice("screen.noeabosses.super_shenron.immortality", 0));
        // With no local player, or when Rewards.next gives zero or less, the potential wish is
        // left out and the options after it keep their fixed indices.
        final int next = f_96541_.f_91074_ == null ? 0 : Rewards.next(Rewards.potential(f_96541_.f_91074_));
        if (next > 0) choices.add(nativeChoice("wish.dmzbetterdragonballs.potential" + next + ".name", 1));
        choices.add(nativeChoice("screen.noeabosses.super_shenron.mastery", 2));
        choices.add(nativeChoice("screen.noeabosses.super_shenron.waifu", 3));
        choices.add(nativeChoice("wish.dmzbetterdragonballs.body", 4));
        choices.add(nativeChoice("wish.dmzbetterdragonballs.tp30000000.name", 5));
        choices.add(nativeChoice("wish.dmzbetterdragonballs.alignment.good.name", 6));
        choices.add(nativeChoice("wish.dmzbetterdragonballs.alignment.neutral.name", 7));
        choices.add(nativeChoice("wish.dmzbetterdragonballs.alignment.evil.name", 8));
        if (catalog != null) for (final WishNetwork.Row row : catalog.rows()) {
            choices.add(new Choice(row.name(), row.description(), () -> WishNetwork.CHANNEL.sendToServer(new WishNetwork.Selection(entity, catalog.ticket(), row.id()))));
        }
        // Example: a height of 300 gives (300 - 60) / 24 = 10 rows. Nine built-in choices plus 5
        // catalog rows make 14 choices, so pages = (14 + 9) / 10 = 2. Math.max keeps at least one
        // row on very short windows, so the division is never by zero.
        final int rows = Math.max(1, (f_96544_ - 60) / 24), pages = (choices.size() + rows - 1) / rows;
        // Clamps the page after a rebuild in which the list shrank, for example when a smaller
        // catalog arrives. There are always at least eight choices, so pages is at least 1.
        page = Math.min(page, pages - 1);
        final int w = Math.min(280, f_96543_ - 12), x = (f_96543_ - w) / 2;
        int y = 25;
        for (final Choice choice : choices.subList(page * rows, Math.min(choices.size(), (page + 1) * rows))) {
            // Choosing sends the packet and then sets the screen to null directly, which skips
            // m_7379_. A chosen wish is therefore not followed by a -1 request.
            final Button.Builder builder = Button.m_253074_(Component.m_237115_(choice.label), b -> {
                choice.select.run();
                f_96541_.m_91152_(null);
            }).m_252987_(x, y, w, 20);
            // Only catalog rows carry descriptions, and built-in choices pass an empty string, so
            // only catalog rows get tooltips.
            if (!choice.description.isEmpty()) builder.m_257505_(Tooltip.m_257550_(Component.m_237115_(choice.description)));
            m_142416_(builder.m_253136_());
            y += 24;
        }
        final int bottom = f_96544_ - 26;
        if (pages > 1) {
            // Each paging button changes the page and rebuilds every widget. The buttons are
            // enabled or disabled after they are created, so "<" is inactive on the first page and
            // ">" on the last.
            final Button previous = m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
                --page;
                m_232761_();
            }).m_252987_(x, bottom, 26, 20).m_253136_());
            final Button nextPage = m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
                ++page;
                m_232761_();
            }).m_252987_(x + w - 26, bottom, 26, 20).m_253136_());
            previous.f_93623_ = page > 0;
            nextPage.f_93623_ = page + 1 < pages;
        }
        // When paging buttons exist, the cancel button is narrowed by 30 on each side to clear the
        // 26-wide buttons at the same height.
        final int margin = pages > 1 ? 30 : 0;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_()).m_252987_(x + margin, bottom, w - 2 * margin, 20).m_253136_());
    }

    private Choice nativeChoice(final String key, final int option) {
        // Built-in choices carry no description, and their option is the fixed index given in
        // m_7856_.
        return new Choice(key, "", () -> WishNetwork.CHANNEL.sendToServer(new WishNetwork.Request(entity, option)));
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);
    }

    @Override
    public void m_7379_() {
        // Sends option -1 for this entity whenever the screen closes through this hook.
        WishNetwork.CHANNEL.sendToServer(new WishNetwork.Request(entity, -1));
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }
}
