/*
 * Home screen where the player enters the server address, fetches the pack manifest, sees what a
 * sync would change and then starts it. check() saves the address and fetches the manifest in the
 * background, and the result returns through minecraft.execute into onChecked. onChecked stores
 * the manifest and calls refreshDiff, which asks SyncOrchestrator.preview to compare it with the
 * current profile. onDiffReady then stores the diff, and the sync button is enabled only when
 * there are changes. Toggling the profile re-runs the comparison when a manifest is loaded.
 * Foreign jars planned for removal are listed in a scrollable area below the status.
 */
package com.peldefen.synccursecraft.client.gui;

import com.peldefen.synccursecraft.client.ClientConfig;
import com.peldefen.synccursecraft.client.ManifestFetcher;
import com.peldefen.synccursecraft.client.SyncOrchestrator;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.SyncProfile;
import com.peldefen.synccursecraft.staging.ForeignJar;
import com.peldefen.synccursecraft.staging.SyncPlanner;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tabla principal del mod: introduce `ip:puerto`, consulta el manifiesto y compara contra lo
 * instalado, y permite lanzar la sincronizacion. Las decisiones (destructivas) se muestran antes
 * de tocar nada.
 */
public final class SccHomeScreen extends Screen {

    /**
     * Shared width of every stacked widget; init centres the column by subtracting half of it from
     * the screen centre.
     */
    private static final int WIDGET_WIDTH = 220;
    private static final int WIDGET_HEIGHT = 20;

    private final Screen parent;

    private EditBox addressBox;
    private Button profileButton;
    private Button checkButton;
    private Button syncButton;

    /**
     * Replaced at each step of the check/compare flow and drawn every frame by render.
     */
    private Component status = Component.translatable("synccursecraft.status.idle").withStyle(ChatFormatting.GRAY);
    /**
     * Null until a check succeeds; it gates the re-diff in toggleProfile, startSync and the
     * pack-name line in render.
     */
    private ResolvedManifest manifest;
    /**
     * Latest comparison result, read by render to decide whether the foreign-jar list is drawn.
     */
    private SyncPlanner.SyncDiff diff;

    public SccHomeScreen(Screen parent) {
        super(Component.translatable("synccursecraft.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Example: width 427 gives 213 - 110 = 103 as the left edge of the 220 px column.
        int centerX = this.width / 2 - WIDGET_WIDTH / 2;
        int y = this.height / 4;

        this.addressBox = new EditBox(this.font, centerX, y, WIDGET_WIDTH, WIDGET_HEIGHT,
                Component.translatable("synccursecraft.field.address"));
        this.addressBox.setMaxLength(128);
        this.addressBox.setHint(Component.translatable("synccursecraft.field.address.hint"));
        // Prefilled from the config, which check() overwrites with each non-blank address it uses.
        this.addressBox.setValue(ClientConfig.get().serverAddress);
        addRenderableWidget(this.addressBox);
        y += 28;

        this.profileButton = addRenderableWidget(Button
                .builder(profileLabel(), button -> toggleProfile())
                .bounds(centerX, y, WIDGET_WIDTH, WIDGET_HEIGHT)
                .build());
        y += 24;

        this.checkButton = addRenderableWidget(Button
                .builder(Component.translatable("synccursecraft.button.check"), button -> check())
                .bounds(centerX, y, WIDGET_WIDTH, WIDGET_HEIGHT)
                .build());
        y += 24;

        this.syncButton = addRenderableWidget(Button
                .builder(Component.translatable("synccursecraft.button.sync"), button -> startSync())
                .bounds(centerX, y, WIDGET_WIDTH, WIDGET_HEIGHT)
                .build());
        // Starts disabled; onDiffReady turns it on only when the comparison finds something to
        // download or remove.
        this.syncButton.active = false;

        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(centerX, this.height - 40, WIDGET_WIDTH, WIDGET_HEIGHT)
                .build());
    }

    private Component profileLabel() {
        SyncProfile profile = ClientConfig.get().profile();
        return Component.translatable("synccursecraft.button.profile",
                Component.translatable(profile.translationKey()));
    }

    private void toggleProfile() {
        // Alternates between the two profiles: LOW becomes HIGH, and any other value becomes LOW.
        SyncProfile next = ClientConfig.get().profile() == SyncProfile.LOW ? SyncProfile.HIGH : SyncProfile.LOW;
        ClientConfig.get().setProfile(next);
        this.profileButton.setMessage(profileLabel());
        // The planned files depend on the profile, so a loaded manifest is compared again under
        // the new one.
        if (manifest != null) {
            refreshDiff();
        }
    }

    private void check() {
        String address = this.addressBox.getValue().trim();
        // A blank or whitespace-only address shows an error and returns before the config is
        // touched or anything is fetched.
        if (address.isEmpty()) {
            this.status = Component.translatable("synccursecraft.status.no_address").withStyle(ChatFormatting.RED);
            return;
        }
        ClientConfig.get().serverAddress = address;
        ClientConfig.save();
        // Both buttons stay off while the fetch runs so no second check or sync starts on a stale
        // result; onChecked re-enables check.
        this.checkButton.active = false;
        this.syncButton.active = false;
        this.status = Component.translatable("synccursecraft.status.checking").withStyle(ChatFormatting.YELLOW);

        // The completion callback can run off the client thread, so execute moves onChecked onto
        // the client thread where widgets and fields are touched.
        ManifestFetcher.fetch(address).whenComplete((fetched, error) ->
                this.minecraft.execute(() -> onChecked(fetched, error)));
    }

    private void onChecked(ResolvedManifest fetched, Throwable error) {
        this.checkButton.active = true;
        // Unwraps one level so the message shown comes from the underlying failure rather than its
        // wrapper.
        if (error != null && error.getCause() != null) {
            error = error.getCause();
        }
        if (error != null) {
            // Falls back to toString when the exception has no message.
            this.status = Component.literal(error.getMessage() == null ? error.toString() : error.getMessage())
                    .withStyle(ChatFormatting.RED);
            return;
        }
        // A null result without an error is reported as the server not advertising a manifest, and
        // the previous manifest is kept.
        if (fetched == null) {
            this.status = Component.translatable("synccursecraft.status.not_advertised").withStyle(ChatFormatting.RED);
            return;
        }
        this.manifest = fetched;
        refreshDiff();
    }

    /** Compara el manifiesto cargado contra lo instalado en disco, en segundo plano. */
    private void refreshDiff() {
        this.status = Component.translatable("synccursecraft.status.comparing").withStyle(ChatFormatting.YELLOW);
        // Check stays disabled during the comparison; onDiffReady re-enables it on success or
        // failure.
        this.checkButton.active = false;
        SyncOrchestrator.preview(this.manifest, ClientConfig.get().profile()).whenComplete((computed, error) ->
                this.minecraft.execute(() -> onDiffReady(computed, error)));
    }

    private void onDiffReady(SyncPlanner.SyncDiff computed, Throwable error) {
        this.checkButton.active = true;
        if (error != null) {
            this.status = Component.literal(String.valueOf(error.getMessage())).withStyle(ChatFormatting.RED);
            return;
        }
        this.diff = computed;
        if (computed.isEmpty()) {
            this.status = Component.translatable("synccursecraft.status.up_to_date").withStyle(ChatFormatting.GREEN);
            this.syncButton.active = false;
        } else {
            // Removals combine managed files and foreign jars, e.g. 2 + 1 = 3, shown next to the
            // download count.
            int removals = computed.toRemove().size() + computed.foreignToRemove().size();
            this.status = Component.translatable("synccursecraft.status.changes",
                    computed.toDownload().size(), removals).withStyle(ChatFormatting.YELLOW);
            this.syncButton.active = true;
        }
    }

    private void startSync() {
        if (manifest == null) {
            return;
        }
        // The parent is passed rather than this screen, so leaving the progress screen skips the
        // home screen; the address is re-read from the box.
        this.minecraft.setScreen(new SyncProgressScreen(this.parent, manifest,
                ClientConfig.get().profile(), this.addressBox.getValue().trim()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 4 - 40, 0xFFFFFF);
        // At height/4 + 106 the status sits below the four widgets, which start at height/4 and
        // end at height/4 + 96.
        graphics.drawCenteredString(this.font, this.status, this.width / 2, this.height / 4 + 106, 0xFFFFFF);

        if (manifest != null) {
            Component pack = Component.literal(manifest.packName() + " v" + manifest.packVersion())
                    .withStyle(ChatFormatting.AQUA);
            graphics.drawCenteredString(this.font, pack, this.width / 2, this.height / 4 - 26, 0xFFFFFF);
        }

        if (diff != null && !diff.foreignToRemove().isEmpty()) {
            renderForeign(graphics);
        }
    }

    /** Lista en dorado los mods no gestionados que se retiraran. */
    private void renderForeign(GuiGraphics graphics) {
        // Example: width 300 gives 260; on wide screens the text is capped at 340 px.
        int maxWidth = Math.min(this.width - 40, MAX_TEXT_WIDTH);
        // The list is rebuilt every frame from the current diff, while the scroll offset persists
        // inside ScrollableLines.
        lines.clear();
        for (ForeignJar foreign : diff.foreignToRemove()) {
            lines.add(this.font, Component.translatable("synccursecraft.removing.foreign", foreign.translationArgs())
                    .withStyle(ChatFormatting.GOLD), maxWidth, 0);
        }
        lines.render(graphics, this.font, this.width / 2, listTop(), listHeight());
    }

    private int listTop() {
        return this.height / 4 + 122;
    }

    private int listHeight() {
        // Keeps 50 px at the bottom for the back button at height - 40, with at least one line:
        // height 240 gives 240 - 50 - 182 = 8, raised to 10.
        return Math.max(LINE_HEIGHT, this.height - 50 - listTop());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls the list first and falls through to the default handling only when
        // every line already fits.
        if (lines.scroll(scrollY, listHeight())) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Cancels any fetch still in flight before returning to the parent screen.
        ManifestFetcher.cancel();
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static final int MAX_TEXT_WIDTH = 340;
    private static final int LINE_HEIGHT = 10;

    private final ScrollableLines lines = new ScrollableLines();
}
