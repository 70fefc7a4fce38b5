/*
 * Shows a sync run by SyncOrchestrator by polling its shared progress each tick and frame instead
 * of receiving callbacks. The constructor starts a sync unless one is already running, and
 * subscribes to the current run's future for the restart flag. tick enables Done on DONE or FAILED
 * and shows Quit only after a successful run that needs a restart. render draws the phase, bar,
 * counter and current file, then rebuilds the scrollable message list. Esc is refused while
 * downloading.
 */
package com.peldefen.synccursecraft.client.gui;

import com.peldefen.synccursecraft.client.SyncOrchestrator;
import com.peldefen.synccursecraft.download.SyncProgress;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.SyncProfile;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Pantalla de progreso de la sincronizacion: barra general, archivo actual, fase y resultado final.
 * No se puede cerrar <em>mientras se descarga</em>; al terminar, salir devuelve a la pantalla
 * anterior y, si hace falta, indica que hay que reiniciar.
 */
public final class SyncProgressScreen extends Screen {

    private static final int BAR_WIDTH = 240;
    private static final int BAR_HEIGHT = 8;

    private final Screen parent;
    private final ScrollableLines lines = new ScrollableLines();
    /**
     * Volatile because the future callback that writes it may run on another thread, while tick
     * and render read it on the client thread.
     */
    private volatile boolean needsRestart;
    /**
     * Set unconditionally at the end of the constructor, so it is always true by the time any
     * other method runs.
     */
    private boolean started;

    private Button closeButton;
    private Button quitButton;

    public SyncProgressScreen(Screen parent, ResolvedManifest manifest, SyncProfile profile, String serverAddress) {
        super(Component.translatable("synccursecraft.title"));
        this.parent = parent;

        // Reopening while a sync runs attaches to it instead of starting another; needsRestart is
        // set by the future of the sync that runs.
        if (!SyncOrchestrator.isRunning()) {
            SyncOrchestrator.start(manifest, profile, serverAddress);
        }
        // Subscribes to whichever run is current, the one just started or the one already running.
        SyncOrchestrator.current().thenAccept(restart -> this.needsRestart = restart);
        started = true;
    }

    @Override
    protected void init() {
        this.quitButton = addRenderableWidget(Button
                .builder(Component.translatable("synccursecraft.button.quit"), button -> this.minecraft.stop())
                .bounds(this.width / 2 - 100, this.height - 64, 200, 20)
                .build());
        // Hidden until tick sees DONE with needsRestart set; pressing it stops the game.
        this.quitButton.visible = false;

        this.closeButton = addRenderableWidget(Button
                .builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(this.width / 2 - 100, this.height - 40, 200, 20)
                .build());
        // Disabled until tick observes a terminal phase.
        this.closeButton.active = false;
    }

    @Override
    public void tick() {
        // FAILED also counts as done, so the player can leave after an error.
        SyncProgress.Phase phase = SyncOrchestrator.progress().phase();
        boolean done = phase == SyncProgress.Phase.DONE || phase == SyncProgress.Phase.FAILED;
        this.closeButton.active = done;
        this.quitButton.visible = phase == SyncProgress.Phase.DONE && needsRestart;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        SyncProgress progress = SyncOrchestrator.progress();
        int centerX = this.width / 2;
        int y = this.height / 4;

        graphics.drawCenteredString(this.font, this.title, centerX, y - 24, 0xFFFFFF);
        graphics.drawCenteredString(this.font, phaseLabel(progress.phase()), centerX, y, 0xFFFFFF);

        // The fraction scales the 240 px bar, e.g. 0.5 fills 120 px in green.
        drawBar(graphics, centerX - BAR_WIDTH / 2, y + 16, progress.fraction());

        Component counter = Component.translatable("synccursecraft.progress.files",
                progress.completedFiles(), progress.totalFiles());
        graphics.drawCenteredString(this.font, counter, centerX, y + 30, 0xA0A0A0);

        // The file name is shown only during DOWNLOADING and only when one is reported.
        if (!progress.currentFile().isEmpty() && progress.phase() == SyncProgress.Phase.DOWNLOADING) {
            graphics.drawCenteredString(this.font, Component.literal(progress.currentFile()),
                    centerX, y + 44, 0x808080);
        }

        renderMessages(graphics, progress, centerX, y + 60);
    }

    /**
     * Muestra fallos, resumen y avisos en una zona con scroll, envueltos para que se puedan leer
     * enteros.
     */
    private void renderMessages(GuiGraphics graphics, SyncProgress progress, int centerX, int startY) {
        int maxWidth = Math.min(this.width - 40, MAX_TEXT_WIDTH);
        // Rebuilt every frame from the progress snapshot; the scroll offset persists across
        // rebuilds.
        lines.clear();

        if (progress.phase() == SyncProgress.Phase.FAILED) {
            lines.add(this.font, Component.translatable("synccursecraft.progress.failed")
                    .withStyle(ChatFormatting.RED), maxWidth, 0);
            // String.valueOf turns a null message into "null"; each line of a multi-line error is
            // wrapped separately.
            for (String line : String.valueOf(progress.errorMessage()).split("\n")) {
                lines.add(this.font, Component.literal(line).withStyle(ChatFormatting.GRAY), maxWidth, 0);
            }
        } else if (progress.phase() == SyncProgress.Phase.DONE) {
            MutableComponent result = needsRestart
                    ? Component.translatable("synccursecraft.progress.restart")
                    : Component.translatable("synccursecraft.status.up_to_date");
            lines.add(this.font, result.withStyle(ChatFormatting.GREEN), maxWidth, 0);
            addSummary(progress, maxWidth);
        }

        // Warnings are appended in every phase, after the failure text or the summary.
        for (String warning : progress.warnings()) {
            lines.add(this.font, Component.literal(warning).withStyle(ChatFormatting.GOLD), maxWidth, 0);
        }

        lines.render(graphics, this.font, centerX, startY, messageHeight());
    }

    /** Lista al terminar que se ha anadido y quitado. */
    private void addSummary(SyncProgress progress, int maxWidth) {
        List<String> installed = progress.installed();
        List<String> removed = progress.removed();
        // When nothing was installed or removed, the summary is omitted along with its blank
        // separator lines.
        if (installed.isEmpty() && removed.isEmpty()) {
            return;
        }
        lines.gap();
        lines.add(this.font, Component.translatable("synccursecraft.summary.title")
                .withStyle(ChatFormatting.GRAY), maxWidth, 0);
        for (String name : installed) {
            lines.add(this.font, Component.translatable("synccursecraft.summary.added", strip(name))
                    .withStyle(ChatFormatting.GREEN), maxWidth, 0);
        }
        for (String name : removed) {
            lines.add(this.font, Component.translatable("synccursecraft.summary.removed", strip(name))
                    .withStyle(ChatFormatting.RED), maxWidth, 0);
        }
        lines.gap();
    }

    private int messageHeight() {
        // Example: height 240 gives top 120 and bottom 166, so 46 px fit four lines; bottom leaves
        // room for Quit at height - 64.
        int top = this.height / 4 + 60;
        int bottom = this.height - 74;
        return Math.max(LINE_HEIGHT_PX, bottom - top);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls the message list first and falls through only when the lines already
        // fit.
        if (lines.scroll(scrollY, messageHeight())) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** El resumen muestra el nombre llano del mod, sin la extension `.jar`. */
    private static String strip(String fileName) {
        // The extension check ignores case, e.g. "Mod.JAR" becomes "Mod" by dropping the last four
        // characters.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".jar")
                ? fileName.substring(0, fileName.length() - 4) : fileName;
    }

    private static final int MAX_TEXT_WIDTH = 340;
    private static final int LINE_HEIGHT_PX = 10;

    private void drawBar(GuiGraphics graphics, int x, int y, float fraction) {
        // The bar is drawn in three layers: a 1 px grey border, a dark track, then the green
        // filled part.
        graphics.fill(x - 1, y - 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, 0xFF404040);
        graphics.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, 0xFF101010);
        graphics.fill(x, y, x + (int) (BAR_WIDTH * fraction), y + BAR_HEIGHT, 0xFF4CAF50);
    }

    private Component phaseLabel(SyncProgress.Phase phase) {
        // The key is built from the enum name, e.g. DOWNLOADING becomes
        // synccursecraft.phase.downloading.
        return Component.translatable("synccursecraft.phase." + phase.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Because started is always true here, Esc closes the screen in every phase except
        // DOWNLOADING.
        return !started || SyncOrchestrator.progress().phase() != SyncProgress.Phase.DOWNLOADING;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
