package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;

/**
 * A player's standing towards secret realms, kept by the presence system: the open realm they
 * stand in and whether it admits them, the grace left to an unadmitted intruder, where they last
 * stood outside every realm, and whether the realm sky is on them. Not saved - a rejoining player
 * is simply re-greeted by the realm they stand in.
 */
public class SecretRealmStateComponent implements Component<EntityStore> {
    /** Id of the open realm the player stands in; empty when outside every realm. */
    private String siteId = "";
    private boolean admitted;
    /** When an unadmitted player is cast out; 0 while admitted or outside. */
    private long graceEndsAtMillis;
    /** The last realm whose entry fed the Way of Space, so re-entering the same realm does not again. */
    private String creditedSiteId = "";
    @Nullable
    private Vector3d lastOutside;
    private String lastOutsideWorld = "";
    private boolean atmosphereApplied;

    @Nonnull
    public static ComponentType<EntityStore, SecretRealmStateComponent> getComponentType() {
        return Cultivation.get().getSecretRealmStateComponentType();
    }

    public SecretRealmStateComponent() {
    }

    @Nonnull
    public String getSiteId() {
        return siteId;
    }

    public boolean isAdmitted() {
        return admitted;
    }

    public long getGraceEndsAtMillis() {
        return graceEndsAtMillis;
    }

    /** Records stepping into a realm; an unadmitted player gets the grace deadline. */
    public void enter(@Nonnull String siteId, boolean admitted, long graceEndsAtMillis) {
        this.siteId = siteId;
        this.admitted = admitted;
        this.graceEndsAtMillis = admitted ? 0L : graceEndsAtMillis;
    }

    /** A player once turned away who now qualifies (a breakthrough, a new sect) stays admitted. */
    public void admit() {
        this.admitted = true;
        this.graceEndsAtMillis = 0L;
    }

    public void leave() {
        this.siteId = "";
        this.admitted = false;
        this.graceEndsAtMillis = 0L;
    }

    @Nonnull
    public String getCreditedSiteId() {
        return creditedSiteId;
    }

    public void setCreditedSiteId(@Nonnull String creditedSiteId) {
        this.creditedSiteId = creditedSiteId;
    }

    /** The last position outside every open realm, in {@link #getLastOutsideWorld()}; null before any. */
    @Nullable
    public Vector3d getLastOutside() {
        return lastOutside;
    }

    @Nonnull
    public String getLastOutsideWorld() {
        return lastOutsideWorld;
    }

    /** Stores a copy, so later moves of the player's own vector do not change it. */
    public void setLastOutside(@Nonnull String world, @Nonnull Vector3d position) {
        this.lastOutsideWorld = world;
        this.lastOutside = new Vector3d(position);
    }

    public boolean isAtmosphereApplied() {
        return atmosphereApplied;
    }

    public void setAtmosphereApplied(boolean atmosphereApplied) {
        this.atmosphereApplied = atmosphereApplied;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        SecretRealmStateComponent copy = new SecretRealmStateComponent();
        copy.siteId = this.siteId;
        copy.admitted = this.admitted;
        copy.graceEndsAtMillis = this.graceEndsAtMillis;
        copy.creditedSiteId = this.creditedSiteId;
        copy.lastOutside = this.lastOutside == null ? null : new Vector3d(this.lastOutside);
        copy.lastOutsideWorld = this.lastOutsideWorld;
        copy.atmosphereApplied = this.atmosphereApplied;
        return copy;
    }
}
