package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What an {@link IdentitySection} gets while building its tab or handling a click: the page's
 * builders, the viewing player, the palette in use, and the selector of the section's own body
 * element. Everything a section appends or sets should go under {@link #getSelector()}.
 */
public final class IdentitySectionContext {

    /** Event keys the Identity page routes back to the section's {@code handleAction}. */
    public static final String KEY_SECTION_ID = "SectionId";
    public static final String KEY_SECTION_ACTION = "SectionAction";
    public static final String KEY_SECTION_VALUE = "@SectionValue";

    private final UICommandBuilder commandBuilder;
    private final UIEventBuilder eventBuilder;
    private final Store<EntityStore> store;
    private final Ref<EntityStore> ref;
    private final PlayerRef playerRef;
    private final CultivationPalette palette;
    private final String selector;
    private final String sectionId;

    public IdentitySectionContext(@Nonnull UICommandBuilder commandBuilder,
                                  @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef,
                                  @Nullable CultivationPalette palette,
                                  @Nonnull String selector,
                                  @Nonnull String sectionId) {
        this.commandBuilder = commandBuilder;
        this.eventBuilder = eventBuilder;
        this.store = store;
        this.ref = ref;
        this.playerRef = playerRef;
        this.palette = palette;
        this.selector = selector;
        this.sectionId = sectionId;
    }

    @Nonnull
    public UICommandBuilder getCommandBuilder() {
        return commandBuilder;
    }

    @Nonnull
    public UIEventBuilder getEventBuilder() {
        return eventBuilder;
    }

    @Nonnull
    public Store<EntityStore> getStore() {
        return store;
    }

    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** The viewer's palette, or null for the default theme. */
    @Nullable
    public CultivationPalette getPalette() {
        return palette;
    }

    /** Selector of the section's body element, e.g. "#RegisteredSectionList[2]". */
    @Nonnull
    public String getSelector() {
        return selector;
    }

    @Nonnull
    public String getSectionId() {
        return sectionId;
    }

    /** {@code child} (e.g. "#MyLabel.Text") addressed inside the section's body. */
    @Nonnull
    public String selector(@Nonnull String child) {
        return selector + " " + child;
    }

    /** The path to append for {@code defaultPath} under the viewer's palette. */
    @Nonnull
    public String document(@Nonnull String defaultPath) {
        return CultivationAPI.document(palette, defaultPath);
    }

    /**
     * Binds a click on {@code child} (inside the body) so the section's {@code handleAction}
     * receives {@code action} with no value.
     */
    public void bindAction(@Nonnull String child, @Nonnull String action) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector(child),
                new EventData().append(KEY_SECTION_ID, sectionId).append(KEY_SECTION_ACTION, action));
    }

    /**
     * Binds a value change of the input {@code child} so the section's {@code handleAction}
     * receives {@code action} with the input's value, read from {@code child + ".Value"}.
     */
    public void bindValueAction(@Nonnull String child, @Nonnull String action) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, selector(child),
                new EventData().append(KEY_SECTION_ID, sectionId).append(KEY_SECTION_ACTION, action)
                        .append(KEY_SECTION_VALUE, selector(child) + ".Value"));
    }
}
