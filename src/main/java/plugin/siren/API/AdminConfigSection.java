package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * One tab of the admin config editor: a titled group of editable fields over one config file.
 * Built with {@link CultivationAPI#newAdminConfigSection} and registered with
 * {@link CultivationAPI#registerAdminConfigSection}; tabs are listed by sort order.
 */
public interface AdminConfigSection {

    /** Unique id of the tab; registering the same key again replaces the earlier tab. */
    @Nonnull
    String getKey();

    @Nonnull
    Message getLabel();

    /** A line explaining what the tab's settings control. */
    @Nonnull
    Message getHint();

    @Nonnull
    List<AdminConfigField> getFields();

    int getSortOrder();

    /** Whether the tab is offered at all; checked each time the editor is built. */
    default boolean isVisible() {
        return true;
    }

    /** Writes the edited values back, e.g. by saving the config file. */
    void save();
}
