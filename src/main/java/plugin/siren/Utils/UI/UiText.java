package plugin.siren.Utils.UI;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Small helper for putting a {@link Message} on a UI element's text property.
 */
public final class UiText {

    /**
     * Static helper only, never instantiated.
     */
    private UiText() {
    }

    /**
     * Sets {@code selector} (e.g. {@code "#NavButtons[0].Text"}) to {@code text}. A null message
     * clears the element to an empty string rather than leaving the previous text.
     */
    public static void setText(@Nonnull UICommandBuilder commandBuilder, @Nonnull String selector,
                               @Nullable Message text) {
        if (text == null) {
            commandBuilder.set(selector, "");
            return;
        }
        commandBuilder.set(selector, text);
    }
}
